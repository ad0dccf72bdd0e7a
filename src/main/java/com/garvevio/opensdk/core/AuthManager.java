/*
 * Holds the SDK's process-wide state as statics: one UserInfo, one DeviceInfo, the application
 * context, and flags written by the login and licence code. The singleton instance has no fields
 * of its own. Its setters write through to the same static UserInfo, so
 * AuthManager.getInstance().setToken and getUserInfo().getToken() see the same value.
 */
package com.garvevio.opensdk.core;

import android.content.Context;

import com.garvevio.opensdk.UserInfo;
import com.garvevio.opensdk.request.DeviceInfo;

/**
 * The SDK's shared state. The game calls init once, before any other SDK call.
 */
public class AuthManager {
    /**
     * AuthApi.verifyToken sets licensed and hadCheckToken when the server accepts a token.
     */
    public static boolean licensed;
    public static boolean hadCheckToken;
    public static boolean loggedIn;
    public static int bindedReward;
    public static String cpOrderId;
    public static String developerPayload;

    private static final AuthManager instance = new AuthManager();
    private static final UserInfo userInfo = new UserInfo();
    private static final DeviceInfo deviceInfo = new DeviceInfo();
    private static Context context;

    /**
     * Keeps the application context and fills DeviceInfo from it.
     *
     * @param signMethod "sha256" or "sha1", for the X-Sign header
     */
    public static void init(Context context, String signMethod) {
        // Keeps the application context rather than the one passed in, so an Activity given here
        // is not held after it is destroyed. DeviceInfo is filled from that same context.
        AuthManager.context = context.getApplicationContext();
        deviceInfo.init(AuthManager.context, signMethod);
    }

    /**
     * True once init has run; getContext returns null before that.
     */
    public static boolean isInitialized() {
        return context != null;
    }

    public static Context getContext() {
        return context;
    }

    public static UserInfo getUserInfo() {
        return userInfo;
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static AuthManager getInstance() {
        return instance;
    }

    public void setToken(String token) {
        userInfo.setToken(token);
    }

    public String getToken() {
        return userInfo.getToken();
    }

    public void setUserId(String userId) {
        userInfo.setUserId(userId);
    }

    public void setRegion(String region) {
        userInfo.setRegion(region);
    }

    public void setEmail(String email) {
        userInfo.setEmail(email);
    }

    public void setPhone(String phone) {
        userInfo.setPhone(phone);
    }
}
