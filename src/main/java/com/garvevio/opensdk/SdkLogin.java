/*
 * Runs a sign-in flow that either reuses cached login data or hands off to an external app through
 * an implicit intent, then checks the result with a server. login() stores the activity and
 * callback in fields that the receiver and most async callbacks read, so it must run before any of
 * them fires. On the external path, a broadcast receiver waits for an auth broadcast that carries
 * a JSON result. Its user id and token may first pass through a bind-email dialog, then reach
 * handleAuthResult, which caches the JSON and verifies the token before the caller's callback is
 * told the outcome.
 */
package com.garvevio.opensdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.request.ApiClient;
import com.garvevio.opensdk.core.AuthApi;
import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.core.CommonUtils;
import com.garvevio.opensdk.core.Logger;
import com.garvevio.opensdk.core.SdkConfig;
import com.garvevio.opensdk.core.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkLogin {

    /**
     * Set by each login() call; a second login() replaces activity and callback, so callbacks
     * still pending from the first call report to the newer caller.
     */
    private Activity activity;
    private GarveVioCallback callback;
    /**
     * Both actions are built from SdkConfig.packageId in login(); authFilter matches only
     * authAction.
     */
    private String loginAction;
    private String authAction;
    private IntentFilter authFilter;
    private AuthResultReceiver authReceiver;

    /**
     * Builds the broadcast sent when a login attempt reaches a result; it needs loginAction, so it
     * is valid only after login() has run.
     */
    private Intent buildLoginIntent() {
        Intent intent = new Intent(loginAction);
        intent.putExtra("sdk_version", "2.0.8");
        return intent;
    }

    /**
     * An empty result extra counts as failure and the error extra is passed on. Otherwise user_id
     * and token must be in the JSON, and a missing key throws into the catch, which reports code
     * 1001. The receiver unregisters itself after every broadcast, even with no callback set, so
     * each registration yields at most one result.
     */
    class AuthResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            Logger.d("GarveVioAuth" + result);
            if (callback != null) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String userId = json.getString("user_id");
                        String token = json.getString("token");
                        int bindEmail = SdkStorage.getBindEmail(userId);
                        Logger.d("bindEmail = " + bindEmail);
                        // A stored flag of 1 means binding is already done, so the token goes
                        // straight to verification; any other value (0 when never stored) asks the
                        // server whether a bind-email page is needed.
                        if (bindEmail == 1) {
                            handleAuthResult(userId, token, result);

                        } else {
                            fetchBindEmailUrl(userId, token, new GarveVioCallback() {
                                @Override
                                public void onSuccess(String url) {
                                    // A URL that passes the check means binding is still required;
                                    // the dialog takes over and calls handleAuthResult itself when
                                    // the user finishes.
                                    if (CommonUtils.isValid(url)) {
                                        activity.sendBroadcast(buildLoginIntent());
                                        showLoginDialog(url, result);
                                    } else {
                                        handleAuthResult(userId, token, result);
                                    }
                                }

                                @Override
                                public void onError(String message) {
                                    handleAuthResult(userId, token, result);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        activity.sendBroadcast(buildLoginIntent());
                        callback.onError(new ResponseThrowable(1001, e.getMessage()).toString());
                    }
                } else {
                    // This path sends no login broadcast, unlike the catch above.
                    callback.onError(intent.getStringExtra("error"));
                }
            }
            unregisterAuthReceiver();
        }
    }

    /**
     * Verifies the token with the server. A response that passes the validity check makes the user
     * id and token current and is handed to the caller as is. An invalid response or an error
     * clears the cached app and login JSON, so the next login() skips its cached path and starts
     * the external app again.
     */
    private void checkAppToken(String userId, String token) {
        AuthApi.verifyToken(activity, userId, token, new GarveVioCallback() {

            @Override
            public void onSuccess(String result) {
                // The derived params are saved before the response is checked, so they are written
                // even when the response turns out invalid.
                String userIdParams = SdkUtils.buildUserIdParams(userId);
                Logger.d("userIdParams: " + userIdParams + "----");
                SdkStorage.saveUserIdParams(activity, userIdParams);

                Logger.d("checkAppToken: " + result);
                // Set true on any server success, including an invalid body; the onError path
                // leaves the false that login() set.
                AuthManager.loggedIn = true;
                activity.sendBroadcast(buildLoginIntent());

                if (CommonUtils.isValid(result)) {
                    AuthApi.updateUserId(userId);
                    callback.onSuccess(result);
                    AuthManager.getInstance().setToken(token);

                } else {
                    callback.onError(new ResponseThrowable(1001, "parse data error: " + result).toString());
                    SdkStorage.clearLoginData(activity);
                }
            }

            @Override
            public void onError(String error) {
                Logger.e("checkAppToken error: " + error);
                activity.sendBroadcast(buildLoginIntent());
                callback.onError(error);
                SdkStorage.clearLoginData(activity);
            }
        });
    }

    /**
     * Common end step for every path that yields fresh credentials: the raw JSON becomes app_json,
     * which login() later reads back for user_id, token and bindedReward.
     */
    private void handleAuthResult(final String userId, final String token, String result) {
        Logger.d("user_id = " + userId);
        SdkStorage.saveAppJson(activity, result);
        checkAppToken(userId, token);
    }

    /**
     * Shows the fragment under a fixed tag after removing any earlier instance with that tag. Both
     * arguments are null when no external app can handle sign-in.
     */
    private void showLoginDialog(String bindEmailUrl, final String loginJson) {
        final LoginFragment dialog = LoginFragment.newInstance(bindEmailUrl, loginJson);
        dialog.setCallback(new GarveVioCallback() {

            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    AuthManager.bindedReward = json.optInt("bindedReward");
                    // optString gives empty strings for missing keys, so a result without token or
                    // user_id still goes to verification with empty values.
                    String token = json.optString("token");
                    String userId = json.optString("user_id");

                    // Stores 1 when bindEmailUrl passes hasText and 0 otherwise, which decides
                    // whether the next login() for this user skips the server check.
                    SdkStorage.saveBindEmail(userId, CommonUtils.hasText(json.optString("bindEmailUrl")) ? 1 : 0);

                    handleAuthResult(userId, token, result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(new ResponseThrowable(1001, result).toString());
                }
            }
        });

        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        String tag = "GarveVioDialog";
        Fragment prev = fm.findFragmentByTag(tag);
        if (prev != null) {
            // commit() throws IllegalStateException once the activity has saved its state; the
            // retry uses a new transaction with commitAllowingStateLoss.
            try {
                transaction.remove(prev).commit();
            } catch (IllegalStateException ex) {
                fm.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        }
        dialog.show(fm, tag);
    }

    /**
     * Asks the server for user info by token and reduces the reply to one URL. With data.type
     * SUCCESS and a valid data.result, the URL is result.bindEmailUrl, and text there also stores
     * the flag 1; in other cases it is data.url. For example
     * {"data":{"type":"SUCCESS","result":{"bindEmailUrl":"x"}}} yields "x" and saves the flag. A
     * missing data object or a parse error yields null, still delivered through onSuccess, so
     * callers must check the value.
     */
    private void fetchBindEmailUrl(final String userId, final String token, final GarveVioCallback callback) {
        ApiClient.getInstance().fetchUserInfo(token, new GarveVioCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.d("get user info by token success: " + result);
                String url = null;
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        String type = data.optString("type");
                        if ("SUCCESS".equals(type)) {
                            JSONObject dataResult = data.optJSONObject("result");
                            if (CommonUtils.isValid(dataResult)) {
                                url = dataResult.optString("bindEmailUrl");
                                if (CommonUtils.hasText(url)) {
                                    Logger.d("bound Email, save to local");
                                    SdkStorage.saveBindEmail(userId, 1);
                                }
                            } else {
                                url = data.optString("url");
                            }
                        } else {
                            url = data.optString("url");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
                Logger.d("had found email? " + url);
                callback.onSuccess(url);
            }

            @Override
            public void onError(String error) {
                Logger.d("get user info by token error: " + error);
                callback.onError(error);
            }
        });
    }

    /**
     * Unregistering first means a repeated login() replaces the receiver rather than adding a
     * second one; failures are swallowed, and then no auth result arrives.
     */
    private void registerAuthReceiver() {
        try {
            unregisterAuthReceiver();
            authReceiver = new AuthResultReceiver();
            activity.registerReceiver(authReceiver, authFilter);
        } catch (Exception ignore) {
        }
    }

    /**
     * If unregisterReceiver throws, the null assignment is skipped and the field keeps the
     * receiver.
     */
    private void unregisterAuthReceiver() {
        try {
            if (authReceiver != null) {
                activity.unregisterReceiver(authReceiver);
            }
            authReceiver = null;
        } catch (Exception ignore) {
        }
    }

    /**
     * Entry point. With both cached app JSON and login JSON present, the cached session is reused
     * and the external app is not started; a JSON error in the cache falls through to the fresh
     * path, which clears the cache and launches the external app, or shows the dialog when nothing
     * resolves the intent.
     */
    public void login(@NonNull final GarveVioCallback callback, @NonNull Activity activity, final boolean forbidVisitor) {
        this.activity = activity;
        this.callback = callback;

        authAction = SdkConfig.packageId + ".sdk.AUTH";
        loginAction = SdkConfig.packageId + ".sdk.LOGIN";

        authFilter = new IntentFilter();
        authFilter.addAction(authAction);

        final String appInfo = SdkStorage.getAppJson();
        final String loginJson = SdkStorage.getLoginJson();

        Logger.d("==cache data ：" + loginJson + ", appInfo: " + appInfo + ",ACTION_START_LOGIN = " + loginAction);

        // Only checkAppToken sets this true again, so a cached login that skips verification
        // leaves it false.
        AuthManager.loggedIn = false;

        if (CommonUtils.isValid(appInfo) && CommonUtils.isValid(loginJson)) {
            try {
                JSONObject json = new JSONObject(appInfo);
                final String userId = json.getString("user_id");
                // The cached token is made current first because fetchBindEmailUrl below reads it
                // back from AuthManager.
                AuthManager.getInstance().setToken(json.getString("token"));
                AuthManager.bindedReward = json.optInt("bindedReward");

                int bindEmail = SdkStorage.getBindEmail(userId);
                Logger.d("bindEmail: " + bindEmail);
                if (bindEmail == 1) {
                    AuthApi.updateUserId(userId);
                    callback.onSuccess(loginJson);
                } else {
                    fetchBindEmailUrl(userId, AuthManager.getInstance().getToken(), new GarveVioCallback() {

                        @Override
                        public void onSuccess(String result) {
                            if (CommonUtils.isValid(result)) {
                                // Passes appInfo as the dialog's login JSON, where the fresh path
                                // passes the broadcast's result.
                                showLoginDialog(result, appInfo);
                            } else {
                                AuthApi.updateUserId(userId);
                                callback.onSuccess(loginJson);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            AuthApi.updateUserId(userId);
                            callback.onSuccess(loginJson);
                        }
                    });
                }

                // Reached only after a clean parse; a JSONException skips it and starts a fresh
                // login.
                return;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both cache keys are cleared, so a fresh attempt that fails cannot fall back to an old
        // session on the next login().
        AuthManager.bindedReward = 0;
        SdkStorage.clearLoginData(this.activity);

        String actionUrl = "qoohelper://auth?package=" +
                this.activity.getPackageName() +
                "&sdk_version=" +
                "2.0.8" +
                "&forbid_visitor=" +
                forbidVisitor;
        Logger.d("action url = " + actionUrl + "， packageId = " + SdkConfig.packageId);

        Intent intent = new Intent();
        intent.setAction(SdkConfig.packageId + ".action.VIEW");
        intent.setData(Uri.parse(actionUrl));

        // resolveActivity returns null when no installed app handles this action and URI; the
        // fallback dialog gets no URL and no receiver is registered.
        if (intent.resolveActivity(this.activity.getPackageManager()) == null) {
            Logger.d("no GarveVio to web login");
            showLoginDialog(null, null);
            return;
        }

        // The receiver is registered before the external app starts so its reply broadcast cannot
        // arrive unheard.
        registerAuthReceiver();
        this.activity.sendBroadcast(buildLoginIntent());
        this.activity.startActivity(intent);
    }
}
