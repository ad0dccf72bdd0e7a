/*
 * Wraps three ApiClient calls and turns their raw answers into changes of the shared state in
 * AuthManager. Each method hands ApiClient its own anonymous GarveVioCallback. On success that
 * callback parses the "data" object of the body, updates the single UserInfo from
 * AuthManager.getUserInfo(), and only then forwards the unchanged body to the caller's callback. A
 * body that cannot be parsed becomes a code 1001 error. Errors from ApiClient are passed through
 * as they are. The methods read the user and context kept in AuthManager, so AuthManager.init has
 * to run first.
 */
package com.garvevio.opensdk.core;

import android.content.Context;

import com.garvevio.opensdk.SdkStorage;
import com.garvevio.opensdk.UserInfo;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.request.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own server calls: token verification, token refresh and order query.
 */
public class AuthApi {

    /**
     * Verifies the login token. On success the user is kept in AuthManager and the answer saved as
     * the cached login.
     */
    public static void verifyToken(final Context context, final String userId, final String token, final GarveVioCallback callback) {
        // userId must be non-null, because equals is called on it. changed is 0 when userId
        // matches the id kept in SdkStorage and 1 for a new or different player; for example, a
        // stored "u1" and a userId of "u2" give 1.
        int changed = userId.equals(SdkStorage.getUserId()) ? 0 : 1;
        ApiClient.getInstance().updateUser(userId, token, changed, new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The body is parsed and "data" taken before anything else, so an answer
                    // without a "data" object fails before any UserInfo field is touched.
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    UserInfo userInfo = AuthManager.getUserInfo();
                    userInfo.setUserId(userId);
                    userInfo.setToken(token);
                    // Missing optional fields read as 0 or "" rather than failing the call.
                    userInfo.setExpireTime(data.optLong("expire_time"));
                    userInfo.setEmail(data.optString("email"));
                    userInfo.setNickname(data.optString("nickname"));
                    userInfo.setRegion(data.optString("region"));
                    // licensed and hadCheckToken are set before the callback runs, so a caller
                    // that reads AuthManager inside onSuccess already sees this verification.
                    AuthManager.licensed = data.optBoolean("licensed");
                    AuthManager.hadCheckToken = true;
                    // The whole body, not only "data", is stored as the cached login.
                    SdkStorage.saveLoginJson(context, response);
                    callback.onSuccess(response);
                } catch (JSONException e) {
                    callback.onError(new ResponseThrowable(1001, "parse data error: " + response).toString());
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Updates the in-memory user and persists the id, using the context kept by AuthManager.init.
     */
    public static void updateUserId(String userId) {
        AuthManager.getInstance().setUserId(userId);
        SdkStorage.saveUserId(AuthManager.getContext(), userId);
    }

    /**
     * Asks the server for a new payment token for the current user.
     */
    public static void refreshToken(final GarveVioCallback callback) {
        // Uses the user id already held in AuthManager and passes 0 for both numeric arguments.
        String userId = AuthManager.getUserInfo().getUserId();
        ApiClient.getInstance().fetchPaymentAuth(userId, 0, 0, new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    UserInfo userInfo = AuthManager.getUserInfo();
                    // token is required: getString throws when it is absent, which turns the
                    // answer into a 1001 error. expire_time and play_id fall back to 0 and "".
                    userInfo.setToken(data.getString("token"));
                    userInfo.setExpireTime(data.optLong("expire_time"));
                    userInfo.setPlayId(data.optString("play_id"));
                    // Unlike verifyToken, this writes nothing to SdkStorage, so the new token
                    // lives only in memory.
                    callback.onSuccess(response);
                } catch (JSONException e) {
                    callback.onError(new ResponseThrowable(1001, "parse data error: " + response).toString());
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Succeeds only for a paid order.
     */
    public static void queryOrder(final GarveVioCallback callback, String purchaseId) {
        ApiClient.getInstance().fetchPurchase(purchaseId, new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                // data stays null when the body is not JSON or has no "data" object; the exception
                // is only printed.
                JSONObject data = null;
                try {
                    data = new JSONObject(response).optJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any status other than exactly "paid", a missing status included, is reported as
                // error 10003. A pending order therefore looks the same to the caller as a
                // malformed answer.
                if (data != null && "paid".equals(data.optString("status"))) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(new ResponseThrowable(10003, "order not paid").toString());
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
}
