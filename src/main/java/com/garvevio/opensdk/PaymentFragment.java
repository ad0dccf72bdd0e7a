/*
 * Shows a checkout page in a web dialog and turns its navigations into payment results. On a fresh
 * start it checks that the static userInfo holds a valid token, refreshing it through checkAuth
 * and refreshAuth. It then loads a checkout URL built from the token, productId and orientation.
 * handleUrl reads each navigation: it applies the transparent flag, tracks the order id of hooked
 * payment pages, and maps callback types to order lookups, errors, cancels or closing.
 * dismissPayment sets hideClicked so onDestroy does not also report a cancel. onResume queries a
 * tracked order when the user comes back.
 */
package com.garvevio.opensdk;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.garvevio.opensdk.common.PaymentCallback;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.core.AuthApi;
import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.core.CommonUtils;
import com.garvevio.opensdk.core.Logger;
import com.garvevio.opensdk.core.SdkUtils;

/**
 * payment ui
 * <p/>
 */
public class PaymentFragment extends WebLoginDialog {
    private static final int transparentColor = Color.TRANSPARENT;
    /**
     * Translucent black mask, used for the web view on pages not marked transparent and for the
     * loading and error panels.
     */
    private static final int maskColor = Color.parseColor("#CC000000");
    /**
     * Can also be set through setCallback. It receives onComplete, onError or onCancel.
     */
    public PaymentCallback callback;
    /**
     * Set in onActivityCreated and on configuration change. loadPayUrl passes it into the checkout
     * URL.
     */
    private boolean landscape = false;
    /**
     * True once dismissPayment runs, so onDestroy skips its cancel report. It is reset in
     * onActivityCreated and at the end of onDestroy.
     */
    private boolean hideClicked;
    /**
     * Order id of the last hooked payment URL. It is cleared on each payment URL and in show, and
     * onResume queries it.
     */
    private String orderId;
    /**
     * Counts refreshes started by checkAuth. At 3, checkAuth shows the error and resets the count
     * to 0.
     */
    private int authRetryCount;
    private String productId;
    /**
     * Static, so every instance shares it and it outlives any one dialog. Several paths reread it
     * from AuthManager before use.
     */
    private static UserInfo userInfo;

    /**
     * Acts only while attached to an activity, and catches any exception, because it runs from
     * network callbacks. On 8001 the error view is shown and then switched back to loading right
     * away, and the cleared token makes checkAuth count another refresh.
     */
    private void showError(ResponseThrowable error) {
        try {
            if (getActivity() != null) {
                errorMessage = error.message;
                errorText.setText(error.message);
                setLoadingState(true);

                // on code 8001 clear the token and check auth again
                if (error.code == 8001) {
                    userInfo.setToken(null);
                    setLoadingState(false);
                    checkAuth();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back steps through web history when possible, once per press on key up. Otherwise it returns
     * false so the dialog handles back normally.
     */
    private boolean onBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (canGoBackInWebView()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the current page, then rereads userInfo and either refreshes the token or rebuilds
     * the pay URL. The new load replaces the reload.
     */
    private void onRetryClick(View v) {
        webView.reload();
        userInfo = AuthManager.getUserInfo();
        if (!userInfo.isValid()) {
            refreshAuth();
        } else {
            loadPayUrl();
        }
        setLoadingState(false);
    }

    /**
     * In landscape the panels get a drawable with two 8dp radius arguments and two of 0. In
     * portrait they get the plain mask color.
     */
    private void updateBackground(boolean landscape) {
        if (landscape) {
            Logger.debug("ORIENTATION_LANDSCAPE");
            int radius = SdkUtils.dp2px(context, 8f);
            progressBar.setBackground(SdkUtils.cornerDrawable(maskColor, radius, radius, 0, 0));
            errorLayout.setBackground(SdkUtils.cornerDrawable(maskColor, radius, radius, 0, 0));
        } else {
            Logger.debug("ORIENTATION_PORTRAIT");
            progressBar.setBackgroundColor(maskColor);
            errorLayout.setBackgroundColor(maskColor);
        }
    }

    /**
     * Example: starting from 0, three invalid checks in a row raise the count to 1, 2 and 3, each
     * with a refresh. The fourth shows the error, defaulting to Unauthorized, and resets the count
     * to 0 so a later retry starts over. A valid token loads the page and leaves the count as it
     * is.
     */
    private void checkAuth() {
        Logger.debug("isValid = " + userInfo.isValid() + ", authRetryCount = " + authRetryCount + ", productId = " + productId);
        if (userInfo.isValid()) {
            loadPayUrl();
        } else if (authRetryCount >= 3) {
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "Unauthorized";
            }
            errorText.setText(errorMessage);
            setLoadingState(true);
            authRetryCount = 0;
        } else {
            ++authRetryCount;
            refreshAuth();
        }
    }

    /**
     * Refuses to go back while the current URL contains client?, even when the web view has
     * history.
     */
    private boolean canGoBackInWebView() {
        return webView != null && webView.getUrl() != null && !webView.getUrl().contains("client?") && webView.canGoBack();
    }

    /**
     * Rereads userInfo so a refreshed token is used. The built URL is stored in pageUrl, which
     * onSaveInstanceState saves.
     */
    private void loadPayUrl() {
        userInfo = AuthManager.getUserInfo();
        pageUrl = PaymentHelper.getCheckoutUrl(userInfo.getToken(), productId, landscape);
        loadUrl(pageUrl);
    }

    public static PaymentFragment newInstance() {
        return new PaymentFragment();
    }

    // handle payment callback url
    @Override
    public boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        Logger.debug("url  = " + url);
        if (uri != null) {
            String transparent = uri.getQueryParameter("transparent");
            Logger.debug("transparent = " + transparent);
            // Checked for every URL, so each page decides whether the web view is see-through and
            // whether the close button shows.
            webView.setBackgroundColor("1".equals(transparent) ? transparentColor : maskColor);
            closeButton.setVisibility("1".equals(transparent) ? View.GONE : View.VISIBLE);
            if (url.contains("/sdk/pay/payment/")) {
                orderId = null;
                Logger.debug("hook = " + uri.getQueryParameter("hook"));
                if ("1".equals(uri.getQueryParameter("hook"))) {
                    // Example: a hooked path /sdk/pay/payment/abc splits into "", sdk, pay,
                    // payment and abc, so orderId becomes abc.
                    String[] paths = uri.getPath().split("/");
                    orderId = paths[paths.length - 1];
                    Logger.debug("order id: " + orderId);
                }
            }
        } else {
            closeButton.setVisibility(View.GONE);
        }

        switch (PaymentHelper.getCallbackType(uri)) {
            case "callback_type_payment_google":
                // Only stores product_id and reloads the unchanged pageUrl. The new productId
                // takes effect the next time loadPayUrl builds the URL.
                productId = uri.getQueryParameter("product_id");
                loadUrl(pageUrl);
                break;
            case "callback_type_payment_success":
                String message = uri.getQueryParameter("message");
                // No message means the payment went through: the dialog stays open while
                // getOrderInfo looks up the order and reports complete or error.
                if (TextUtils.isEmpty(message)) {
                    setLoadingState(false);
                    String purchaseId = uri.getQueryParameter("order_id");
                    Logger.debug("purchaseID= " + purchaseId);
                    getOrderInfo(purchaseId, false);
                    return true;
                }
                // With a callback, a message is reported as error 10003 and the dialog stays open.
                // Without one, the dialog is just dismissed.
                if (callback != null) {
                    callback.onError(new ResponseThrowable(10003, message).toString());
                    return false;
                }
                dismissPayment();
                break;
            case "callback_type_payment_canceled":
                // dismissPayment sets hideClicked, so onDestroy does not report a second cancel.
                if (callback != null) {
                    callback.onCancel();
                }
                dismissPayment();
                break;
            default:
                if (!CommonUtils.isEmptyUri(uri)) {
                    String path = uri.getPath();
                    Logger.debug("path = " + path);
                    if (path.contains("/payment/close")) {
                        dismiss();
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    public void setCallback(PaymentCallback callback) {
        this.callback = callback;
    }

    /**
     * On success it dismisses and passes the raw response to onComplete. When onlySuccess is set,
     * as it is from onResume, failures are ignored. Otherwise a failure dismisses the dialog,
     * shows the error and reports it.
     */
    public void getOrderInfo(String purchaseId, final boolean onlySuccess) {
        Logger.debug("getOrderInfo purchaseId = " + purchaseId + ", onlySuccess = " + onlySuccess);
        AuthApi.queryOrder(new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                dismissPayment();
                if (callback != null) {
                    callback.onComplete(response);
                }
            }

            @Override
            public void onError(String error) {
                if (onlySuccess) {
                    return;
                }
                dismissPayment();
                showError(new ResponseThrowable(error));
                if (callback != null) {
                    callback.onError(error);
                }
            }
        }, purchaseId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug("onActivityCreated: " + orderId);
        landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (savedInstanceState == null) {
            userInfo = AuthManager.getUserInfo();
            checkAuth();
        } else {
            pageUrl = savedInstanceState.getString("data");
            loadUrl(pageUrl);
        }

        retryButton.setOnClickListener(v -> onRetryClick(v));

        // Let the back key navigate back in the web view.
        if (getDialog() != null) {
            getDialog().setOnKeyListener((dialog, keyCode, event) -> onBackKey(dialog, keyCode, event));
        }
        hideClicked = false;

        updateBackground(landscape);
        // 这里先隐藏
        closeButton.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPaymentView = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("sdk onConfigurationChanged： " + newConfig.orientation);
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateBackground(landscape);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("callback = " + callback + ", hideClicked = " + hideClicked);

        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
        }
        if (callback != null && !hideClicked) {
            callback.onCancel();
        }
        hideClicked = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("onResume isValid() = " + (userInfo != null && userInfo.isValid()) + ", orderId = " + orderId);
        if (userInfo != null && !userInfo.isValid()) {
            refreshAuth();
        }

        if (orderId != null && orderId.length() > 23) {
            getOrderInfo(orderId, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under data, which onActivityCreated reads back.
        outState.putString("data", pageUrl);
    }

    void loadUrl(String url) {
        Logger.debug("url: " + url);
        webView.loadUrl(url);
    }

    /**
     * Marks the close as intended before dismissing, so onDestroy skips onCancel. It dismisses
     * only while visible and swallows any exception.
     */
    public void dismissPayment() {
        hideClicked = true;
        try {
            if (isVisible()) {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Cleared on every show, so onResume never queries an order from an earlier showing.
        orderId = null;
        Logger.debug("in PaymentFragment");
        super.show(manager, tag);
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Shows "Unauthorized" without a user id. On success, the pay URL is rebuilt only while
     * attached. On failure, the token is cleared and the error is shown, which on code 8001 leads
     * back to checkAuth.
     */
    protected void refreshAuth() {
        Logger.debug("UserId = " + (userInfo != null ? userInfo.getUserId() : null));
        if (userInfo != null && userInfo.getUserId() != null) {
            AuthApi.refreshToken(new GarveVioCallback() {
                @Override
                public void onSuccess(String response) {
                    if (getActivity() != null) {
                        loadPayUrl();
                    }
                }

                @Override
                public void onError(String error) {
                    if (userInfo != null) {
                        userInfo.setToken(null);
                    }
                    showError(new ResponseThrowable(error));
                }
            });
        } else {
            errorMessage = "Unauthorized";
            setLoadingState(true);
        }
    }
}
