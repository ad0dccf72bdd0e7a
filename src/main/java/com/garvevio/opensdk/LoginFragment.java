/*
 * Runs a login flow inside a web dialog. It either starts a new server connection to get a login
 * token and page URL, or opens a bind-email page passed in through newInstance. handleUrl takes
 * over certain page navigations: it opens third-party login outside the app, and it sends result
 * and transit URLs to checkResult. When the user comes back, onResume calls checkLoginResult,
 * which calls startConnection again with the saved loginToken. The fields pageUrl, loginToken,
 * needCheck and userResponse carry state between these steps. onDestroy reports userResponse as
 * success, or reports a cancel when it is null.
 */
package com.garvevio.opensdk;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.request.ApiClient;
import com.garvevio.opensdk.core.CommonUtils;
import com.garvevio.opensdk.core.Logger;
import com.garvevio.opensdk.core.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * login ui
 * <p/>
 */
public class LoginFragment extends WebLoginDialog {
    /**
     * Receives the outcome in onDestroy. When it is null, nothing is reported.
     */
    private GarveVioCallback callback;
    /**
     * Set when a third-party page opens outside the app, so the next onResume checks the server.
     * It is cleared before that check, so one return triggers only one request.
     */
    private boolean needCheck = false;

    /**
     * Holds the result JSON. If it is non-null when the dialog is destroyed, the login counts as a
     * success.
     */
    private String userResponse;

    /**
     * Token from startConnection that lets checkLoginResult resume the session. An empty value
     * means there is nothing to check.
     */
    private String loginToken = "";

    /**
     * Arguments are set only when both values are non-empty; otherwise onActivityCreated finds no
     * arguments and starts a new connection. The bind URL is added to the response JSON as
     * bindEmailUrl. If the response does not parse as JSON, the raw string is stored instead.
     */
    public static LoginFragment newInstance(String bindUrl, String userResponse) {
        LoginFragment f = new LoginFragment();

        if (CommonUtils.isNotEmpty(bindUrl) && CommonUtils.isNotEmpty(userResponse)) {
            Bundle args = new Bundle();
            args.putString("url", bindUrl);
            JSONObject json = null;
            try {
                json = new JSONObject(userResponse);
                json.put("bindEmailUrl", bindUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            args.putString("response", json != null ? json.toString() : userResponse);
            f.setArguments(args);
        }
        return f;
    }

    /**
     * Returns true for every back-key event, both down and up, so back never closes the dialog.
     */
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    /**
     * A SUCCESS type that carries a result either moves on to the result's bindEmailUrl, or stores
     * the result and closes. Any other type, or SUCCESS without a result, loads the url the server
     * returned. Failures show the error message.
     */
    private void checkLoginResult() {
        Logger.debug("checkLoginResult: " + loginToken + ", needCheck " + needCheck);
        if (needCheck && CommonUtils.isNotEmpty(loginToken)) {
            needCheck = false;
            ApiClient.getInstance().startConnection(loginToken, new GarveVioCallback() {
                @Override
                public void onSuccess(String response) {
                    Logger.debug("connectionStart " + response);
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            // optString yields an empty string when loginToken is absent, which
                            // blocks any later check.
                            loginToken = data.optString("loginToken");
                            String type = data.optString("type");
                            pageUrl = data.optString("url");
                            if ("SUCCESS".equals(type)) {
                                //begin result
                                JSONObject result = data.optJSONObject("result");
                                if (CommonUtils.isNotEmpty(result)) {
                                    String bindUrl = result.optString("bindEmailUrl");
                                    if (CommonUtils.isNotEmpty(bindUrl)) {
                                        pageUrl = bindUrl;
                                        userResponse = result.toString();
                                        loadUrl(pageUrl);
                                    } else {
                                        userResponse = result.toString();
                                        dismissSafely();
                                    }
                                } else {
                                    pageUrl = data.optString("url");
                                    loadUrl(pageUrl);
                                }
                            } else {
                                pageUrl = data.optString("url");
                                loadUrl(pageUrl);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorMessage = e.getMessage();
                        setLoadingState(true);
                    }
                }

                @Override
                public void onError(String error) {
                    Logger.debug(" onResume onError: " + error);
                    errorMessage = error;
                    setLoadingState(true);
                }
            });
        }
    }

    /**
     * When a page is already known, the web view reloads it. Otherwise the connection starts over,
     * for example after startConnection failed before any url arrived.
     */
    private void onRetryClick(View v) {
        if (pageUrl != null) {
            webView.reload();
        } else {
            connectionStart();
        }
        setLoadingState(false);
    }

    /**
     * The response's "data" object becomes userResponse. If it carries a non-empty bindEmailUrl,
     * the flow continues there. Otherwise the dialog closes and onDestroy reports success. A
     * response without "data" shows the error view.
     */
    private void checkResult(String transitUrl) {
        ApiClient.getInstance().fetchWithUrl(transitUrl, new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.debug("checkResult： get SDK result success: " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    json = json.getJSONObject("data");
                    String bindEmailUrl = json.optString("bindEmailUrl");
                    // Set before branching, so both the bind page and the close path keep the
                    // result for onDestroy.
                    userResponse = json.toString();
                    if (CommonUtils.isNotEmpty(bindEmailUrl)) {
                        pageUrl = bindEmailUrl;
                        loadUrl(pageUrl);
                    } else {
                        dismissSafely();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                    setLoadingState(true);
                }
            }

            @Override
            public void onError(String error) {
                Logger.debug("get SDK result error:  " + error);
                errorMessage = error;
                setLoadingState(true);
            }
        });
    }

    private void connectionStart() {
        // Cleared first so that an onResume check cannot reuse an old token while this request
        // runs.
        loginToken = "";
        ApiClient.getInstance().startConnection("", new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.debug("connectionStart " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        loginToken = data.optString("loginToken");
                        // The null fallback keeps pageUrl null when url is absent. The check below
                        // then shows the error view instead of loading a page.
                        pageUrl = data.optString("url", null);
                    } else {
                        errorMessage = "Network problem. Please retry.";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
                if (pageUrl != null) {
                    loadUrl(pageUrl);
                } else {
                    setLoadingState(true);
                }
            }

            @Override
            public void onError(String error) {
                Logger.debug("connectionStart onError: " + error);
                errorMessage = error;
                setLoadingState(true);
            }
        });
    }

    @Override
    public boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        Logger.debug("url  = " + url);
        if (!CommonUtils.isEmptyUri(uri)) {
            String path = uri.getPath();
            if (path.contains("/connection/sdk/third")) {
                setLoadingState(false);
                needCheck = true;
                SdkUtils.openUrl(activity, url);
                return true;
            } else if (path.contains("/connection/sdk/result")) {
                setLoadingState(false);
                // Cleared so that if the fetch fails and the user then closes the dialog,
                // onDestroy reports a cancel rather than an older result.
                userResponse = null;
                checkResult(url);
                return true;
            } else if (path.contains("/transit")) {
                String transitUrl = uri.getQueryParameter("r");
                setLoadingState(false);
                Logger.debug("realUrl = " + transitUrl);
                userResponse = null;
                checkResult(transitUrl);
                return true;
            } else if (path.contains("/terms") || path.contains("/privacy")) {
                SdkUtils.openUrl(activity, url);
                return true;
            }
        }
        return false;
    }

    public void setCallback(GarveVioCallback callback) {
        this.callback = callback;
    }

    /**
     * Dismisses only while visible and swallows any exception from dismiss, so network callbacks
     * can call it at any time.
     */
    public void dismissSafely() {
        try {
            if (isVisible()) {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            pageUrl = savedInstanceState.getString("login_data");
            loadUrl(pageUrl);
        } else {
            Bundle args = getArguments();
            if (args == null) {
                userResponse = null;
                connectionStart();
            } else {
                pageUrl = args.getString("url");
                userResponse = args.getString("response");
                Logger.debug("userResponse = " + userResponse);
                loadUrl(pageUrl);
            }
        }

        retryButton.setOnClickListener(v -> onRetryClick(v));

        // Consume the back key.
        if (getDialog() != null) {
            getDialog().setOnKeyListener((dialog, keyCode, event) -> isBackKey(dialog, keyCode, event));
        }
        // All three views get the same backdrop: translucent black with 8dp rounded corners.
        webView.setBackground(SdkUtils.roundRectDrawable(0xCC000000, SdkUtils.dp2px(context, 8f)));
        progressBar.setBackground(SdkUtils.roundRectDrawable(0xCC000000, SdkUtils.dp2px(context, 8f)));
        errorLayout.setBackground(SdkUtils.roundRectDrawable(0xCC000000, SdkUtils.dp2px(context, 8f)));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("sdk onConfigurationChanged: " + newConfig.orientation);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug("ORIENTATION_LANDSCAPE");
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    SdkUtils.dp2px(context, 300f), SdkUtils.dp2px(context, 300f)));
        } else {
            Logger.debug("ORIENTATION_PORTRAIT");
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    SdkUtils.dp2px(context, 300f), SdkUtils.dp2px(context, 458f)));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroy in LoginFragment,  " + userResponse);
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
        }
        if (callback != null) {
            if (userResponse != null) {
                callback.onSuccess(userResponse);
            } else {
                callback.onError(new ResponseThrowable(1009, "login canceled!").toString());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("onResume!");
        checkLoginResult();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("login_data", pageUrl);
    }

    void loadUrl(String url) {
        Logger.debug("webview start load url = " + url);
        webView.loadUrl(url);
    }
}
