/*
 * Reports to a caller's callback whether the SDK is licensed. It verifies the stored user token
 * with AuthApi.verifyToken only when both a user id and a token exist and no token check has run
 * yet; otherwise it answers at once. In both paths the answer comes from AuthManager.licensed. A
 * verify error is passed on to the callback unchanged.
 */
package com.garvevio.opensdk;

import android.content.Context;
import android.text.TextUtils;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.core.AuthApi;
import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.core.Logger;

/**
 * license 鉴权检查
 */
public class LicenseChecker {
    private Context context;

    /**
     * Replaced on each checkLicense call, and the asynchronous verify callback reads this field
     * when it fires, so a later call receives the result of an earlier pending verification.
     */
    private GarveVioCallback callback;

    public LicenseChecker(Context context) {
        this.context = context;
    }

    /**
     * The result depends only on AuthManager.licensed at the moment of the call: true gives code
     * 200, false gives code 10003, both as fixed JSON strings.
     */
    private void notifyResult() {
        if (AuthManager.licensed) {
            callback.onSuccess("{\"code\":200,\"message\":\"success\"}");
        } else {
            callback.onError("{\"code\":10003,\"message\":\"failed\"}");
        }
    }

    public synchronized void checkLicense(GarveVioCallback callback) {
        if (callback == null) throw new RuntimeException("callback(LicenseCheckerCallback) must be not null");

        this.callback = callback;

        String userId = AuthManager.getUserInfo().getUserId();
        String token = AuthManager.getUserInfo().getToken();
        Logger.log("userId = " + userId + ", token = " + (TextUtils.isEmpty(token) ? "" : "***") + ", hadCheckToken：" + AuthManager.hadCheckToken);
        // An empty user id or token skips the network and reports whatever the licensed flag
        // currently holds.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token) || AuthManager.hadCheckToken) {
            notifyResult();
        } else {
            AuthApi.verifyToken(context, userId, token, new GarveVioCallback() {
                @Override
                public void onError(String message) {
                    LicenseChecker.this.callback.onError(message);
                }

                @Override
                public void onSuccess(String message) {
                    // A successful verify does not carry the verdict itself; the answer is still
                    // read from AuthManager.licensed.
                    notifyResult();
                }
            });
        }

    }
}
