/*
 * Holds the device and app identity the SDK sends with requests. init fills it once from Build,
 * the package manager and SdkUtils, and toBundle exports it as X- header pairs that
 * HttpRequest.Builder copies into every request. Some getters return stored fields, while others
 * read from AuthManager, SdkStorage or IdUtils on each call, so those values track current state.
 */
package com.garvevio.opensdk.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.garvevio.opensdk.SdkStorage;
import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.core.CommonUtils;
import com.garvevio.opensdk.core.IdUtils;
import com.garvevio.opensdk.core.SdkConfig;
import com.garvevio.opensdk.core.SdkUtils;
import com.garvevio.opensdk.core.UrlUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {
    private String packageName;
    /**
     * Defaults to an empty string, so the X-Channel-Name header has a value even if setChannel is
     * never called.
     */
    private String channel = "";
    private String model;
    private String deviceId;
    private String osVersion;
    private String device;
    private String androidId;
    private String sdkVersion;
    /**
     * Stays sha256 until init replaces it with the caller's value.
     */
    private String signMethod = "sha256";
    /**
     * Millisecond timestamp as text, set only by getSign; null until the first signature.
     */
    private String time;
    private String appVersion;

    public DeviceInfo() {
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPlayId() {
        return AuthManager.getUserInfo().getPlayId();
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getGarveVioParams() {
        return SdkStorage.queryGarveVioUserId();
    }

    public String getGarveVioUuid() {
        return SdkStorage.getGarveVioUuid();
    }

    /**
     * Drops the dots, so 2.0.8 becomes 208; init must run first because sdkVersion is null until
     * then.
     */
    public String getSdkCode() {
        return sdkVersion.replace(".", "");
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Signs six identity values together with the current millisecond time through SdkUtils.sign.
     * It stores that time for X-Time, so each call yields a new time and a new signature.
     */
    public String getSign() {
        long now = System.currentTimeMillis();
        setTime(String.valueOf(now));
        Map<String, Object> map = new HashMap<>();
        map.put("X-Package-Id", getPackageName());
        map.put("X-Device-Model", getModel());
        map.put("X-Device-Id", getDeviceId());
        map.put("X-Device-UUID", getUuid());
        map.put("X-Device-OS", getOsVersion());
        map.put("X-Device", getDevice());
        return SdkUtils.sign(map, now);
    }

    public String getSignMethod() {
        return signMethod.toLowerCase();
    }

    public String getSignAlgorithm() {
       // The match is exact and case-sensitive: only sha256 selects SHA256withRSA, while SHA256,
       // null or any other value falls back to SHA1withRSA, even though getSignMethod lower-cases.
       if("sha256".equals(signMethod)){
           return "SHA256withRSA";
       }else {
           return "SHA1withRSA";
       }
    }

    public String getTime() {
        return time;
    }

    public String getUserToken() {
        return AuthManager.getUserInfo().getToken();
    }

    public String getAdid() {
        return SdkStorage.getAdId();
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = String.valueOf(appVersion);
    }

    /**
     * Must run before toBundle or getSdkCode, since it sets the fields they read. Build strings
     * pass through UrlUtils.normalize first.
     */
    public void init(Context context, String signMethod) {
        setPackageName(context.getPackageName());
        setModel(UrlUtils.normalize(Build.MODEL));
        setDeviceId(UrlUtils.normalize(SdkUtils.getDeviceId(context)));
        setOsVersion(UrlUtils.normalize(Build.VERSION.RELEASE));
        setDevice(UrlUtils.normalize(Build.DEVICE));
        setAndroidId(SdkUtils.getAndroidId(context));
        setSdkVersion("2.0.8");
        setSignMethod(signMethod);
        try {
            // Reads the versionCode of SdkConfig.packageId, which may differ from the host package
            // name stored above. If that package is not found, appVersion stays null and only a
            // stack trace is printed.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(SdkConfig.packageId, 0);
            if (packageInfo != null) {
                setAppVersion(packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDevice() {
        return device;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Not stored in this object: each call asks IdUtils again.
     */
    public String getUuid() {
        return IdUtils.getUuid();
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getFingerprint() {
        return CommonUtils.toSafeString(Build.FINGERPRINT);
    }

    /**
     * Each call runs getSign, so every bundle carries a fresh time and signature. getLocale inside
     * needs AuthManager to already hold a context.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("X-Package-Id", getPackageName());
        bundle.putString("X-Channel-Name", getChannel());
        bundle.putString("X-Device-Model", getModel());
        bundle.putString("X-Device-Id", getDeviceId());
        bundle.putString("X-Device-UUID", getUuid());
        bundle.putString("X-Device-OS", getOsVersion());
        bundle.putString("X-Device", getDevice());
        bundle.putString("X-Locale", getLocale());
        bundle.putString("X-ADID", getAdid());
        bundle.putString("X-Android-Id", getAndroidId());
        bundle.putString("X-SDK-Version", getSdkVersion());
        bundle.putString("X-SDK-Code", getSdkCode());
        bundle.putString("X-User-Token", getUserToken());
        bundle.putString("X-GarveVio-Params", getGarveVioParams());
        bundle.putString("X-GarveVio-UUID", getGarveVioUuid());
        bundle.putString("X-Os-Version", getOsRelease());
        bundle.putString("X-Play-Id", getPlayId());
        bundle.putString("X-Sign-Method", getSignMethod());
        bundle.putString("X-Last-Params", getLastParams());
        bundle.putString("X-Manufacturer", getManufacturer());
        bundle.putString("X-Fingerprint", getFingerprint());
        bundle.putString("X-GarveVio-Version", getAppVersion());
        // getSign must run before getTime so that X-Time carries the exact time that was signed.
        bundle.putString("X-Sign", getSign());
        bundle.putString("X-Time", getTime());
        return bundle;
    }

    public void setSignMethod(String signMethod) {
        this.signMethod = signMethod;
    }

    public String getLastParams() {
        return SdkStorage.getGarveVioUserIdParams();
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * No null check on the context, unlike PaymentHelper.getCommonParams.
     */
    public String getLocale() {
        return AuthManager.getContext().getResources().getConfiguration().locale.toString();
    }

    public String getManufacturer() {
        return CommonUtils.toSafeString(Build.MANUFACTURER);
    }

    /**
     * Returns the raw Build.VERSION.RELEASE, whereas osVersion went through normalize in init.
     */
    public String getOsRelease() {
        return Build.VERSION.RELEASE;
    }
}
