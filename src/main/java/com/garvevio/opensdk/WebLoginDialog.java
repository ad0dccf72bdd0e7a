/*
 * Base for full-screen web dialogs: it builds its views from WebDialogLayout, sets up a WebView
 * with JavaScript and DOM storage, and switches between a progress bar, an error panel and the
 * page as loads start, fail and finish. Subclasses decide through handleUrl which http links they
 * consume, while non-http links open in a chooser and terms or privacy paths open externally.
 * Lifecycle order matters: onCreate sets activity and context, onCreateView fills the view fields,
 * and onActivityCreated configures the WebView, so the view fields are null before onCreateView.
 * show() commits with state loss allowed.
 */
package com.garvevio.opensdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevio.opensdk.core.Logger;
import com.garvevio.opensdk.core.SdkUtils;
import com.garvevio.opensdk.view.CloseButton;
import com.garvevio.opensdk.view.WebDialogLayout;

public abstract class WebLoginDialog extends DialogFragment {
    public static final String TAG = WebLoginDialog.class.getSimpleName();

    /**
     * One-shot message: showErrorMessage displays it and then clears it, so a custom message
     * covers one error and later errors fall back to the default text.
     */
    public String errorMessage;
    /**
     * When true, onPageStarted leaves the current views alone; it is also passed to
     * WebDialogLayout, so it must be set before onCreateView to shape the layout.
     */
    public boolean isPaymentView = false;

    public RelativeLayout rootLayout;

    public WebView webView;
    public View progressBar;
    public View errorLayout;
    public Button retryButton;
    public TextView errorText;
    public CloseButton closeButton;

    public String pageUrl;

    public Activity activity;
    public Context context;

    private void showErrorMessage() {
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = "Network problem. Please retry.";
        }
        errorText.setText(errorMessage);
        errorMessage = null;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * For example a default agent "Mozilla/5.0 ..." becomes "Mozilla/5.0 ...
     * ;GarveVioOpenSDK/2.0.8"; subclasses may override it.
     */
    public String appendUserAgent(String old) {
        return old + " ;GarveVioOpenSDK/2.0.8";
    }

    /**
     * @param showError showError为true时显示errorLayout, 为false时显示progressBar
     */
    public void setLoadingState(boolean showError) {
        if (showError) {
            showErrorMessage();
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }
        // In both states the page is hidden; only onPageFinished after an error-free load shows it
        // again.
        webView.setVisibility(View.INVISIBLE);
    }

    private class WebChromeHandler extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            SdkUtils.showToast(context, message);
            result.confirm();
            return true;
        }

    }

    private class WebPageClient extends WebViewClient {

        /**
         * Set by either error callback, then read and reset by onPageFinished, so a failure
         * affects only the load that reported it.
         */
        boolean loadFailed;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!isPaymentView)
                setLoadingState(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            if (loadFailed) {
                errorLayout.setVisibility(View.VISIBLE);
            } else {
                errorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
            loadFailed = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            loadFailed = true;
            showErrorMessage();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            loadFailed = true;
            handler.cancel();
            errorMessage = "Ssl error";
            showErrorMessage();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Logger.d("base fragment url = " + url);
                Uri uri = Uri.parse(url);
                // Any URL not starting with "http", such as mailto: or market:, goes to the system
                // chooser and is not loaded here.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).setData(uri), ""));
                    return true;
                }
                // getPath() can be null for a URL without a path; contains() then throws and the
                // catch falls through to default handling.
                String path = uri.getPath();
                Logger.d("path = " + path);
                // 跳转隐私政策和条款
                if (path.contains("/terms") ||
                        path.contains("/privacy")) {
                    SdkUtils.openUrl(activity, url);
                    return true;
                }

                // handleUrl's answer is returned as is: true consumes the link, false lets the
                // WebView load it.
                return handleUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w(TAG, "url:" + url);
            }

            // Reached only after an exception above.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public abstract boolean handleUrl(String url);

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebSettings settings = webView.getSettings();
        //打开javascript
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUserAgentString(appendUserAgent(settings.getUserAgentString()));
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");

        webView.setWebViewClient(new WebPageClient());
        webView.setWebChromeClient(new WebChromeHandler());

        webView.setBackgroundColor(Color.TRANSPARENT);

        // getDialog() is null when the fragment is used embedded instead of as a dialog.
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(true);

        // Starts in the loading state until the first page callback arrives.
        setLoadingState(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent full-screen theme with no title, so the WebDialogLayout fills the screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        // context is the same activity, used later to build the layout and to show toasts.
        activity = getActivity();
        context = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WebDialogLayout layout = new WebDialogLayout(context, isPaymentView);
        rootLayout = layout.getRelativeLayout();
        webView = layout.getWebView();
        progressBar = layout.getPbBar();
        errorLayout = layout.getLayoutError();
        retryButton = layout.getBtnRetry();
        errorText = layout.getTvError();
        closeButton = layout.getClose();

        Logger.d("isPaymentView = " + isPaymentView);

        //默认显示关闭按钮，可以在此更改逻辑
        closeButton.setVisibility(View.VISIBLE);

        // Closing only dismisses; this base class sends no result to anyone.
        closeButton.setOnClickListener(this::onCloseClick);

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Uses commitAllowingStateLoss so showing after onSaveInstanceState does not throw; the dialog
     * may then be lost if the activity is recreated.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
