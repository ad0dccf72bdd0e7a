/*
 * Builds one HttpRequest per SDK server endpoint. Each joins a path to one of two SdkConfig base
 * URLs and fills a parameter map from its arguments and from AuthManager's user and device info.
 * The builder calls run in a fixed order: setUrl, which also attaches the device headers, then
 * setMethod, then setParams, which folds GET params into the URL and keeps POST params for the
 * form body. Nothing is sent here; ApiClient executes the results.
 */
package com.garvevio.opensdk.request;

import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.core.Logger;
import com.garvevio.opensdk.core.SdkConfig;
import com.garvevio.opensdk.request.Http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 对外API 接口 集中管理类
 */
public class ApiEndpoints {
    /**
     * Base for the connection endpoints, start and user-info; every other endpoint uses
     * apiBaseUrl.
     */
    private String buildSdkUrl(String path) {
        return SdkConfig.sdkBaseUrl + path;
    }

    /**
     * No separator is inserted, so each path carries its own leading slash.
     */
    private String buildApiUrl(String path) {
        return SdkConfig.apiBaseUrl + path;
    }

    /**
     * 拉取可购买的商品列表
     */
    public HttpRequest getProducts() {
        String url = buildApiUrl("/payment/products");
        Logger.log("url = " + url);
        Map<String, Object> map = new HashMap<>();
        // The token comes from the stored user info and, for a GET, ends up in the query string,
        // e.g. /payment/products?token=abc.
        map.put("token", AuthManager.getUserInfo().getToken());
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.GET);
        // setParams must come after setMethod because it reads the method to decide whether to
        // encode the map into the URL, and the builder defaults to GET.
        requestBuilder.setParams(map);
        return requestBuilder.build();
    }

    /**
     * Query order for page and size follows HashMap iteration, not insertion order.
     */
    public HttpRequest getProductList(int page, int size) {
        String url = buildApiUrl("/api/open-v2/sdk-business/products");
        Logger.log("url = " + url);
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("size", size);
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.GET);
        requestBuilder.setParams(map);
        return requestBuilder.build();
    }

    /**
     * Appends packageId and x-locale to the given URL, joining with & when the URL already has a
     * ?.
     */
    public HttpRequest getWithUrl(String url) {
        Map<String, Object> map = new HashMap<>();
        map.put("packageId", AuthManager.getDeviceInfo().getPackageName());
        map.put("x-locale", AuthManager.getDeviceInfo().getLocale());
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.GET);
        requestBuilder.setParams(map);
        return requestBuilder.build();
    }

    /**
     * 同步用户信息到服务器
     */
    public HttpRequest getPaymentAuth(String playUserId, int userIdChanged, int changed) {
        String url = buildApiUrl("/payment/auth");
        Logger.log("url = " + url);
        Map<String, Object> map = new HashMap<>();
        // This is a POST, so the fields travel as a form body; a null play_id is dropped by
        // HttpConnector.
        map.put("play_id", AuthManager.getUserInfo().getPlayId());
        map.put("play_user_id", playUserId);
        map.put("user_id_changed", userIdChanged);
        map.put("changed", changed);
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.POST);
        requestBuilder.setParams(map);
        return requestBuilder.build();
    }

    /**
     * 消耗订单
     */
    public HttpRequest consumePurchase(String purchaseId, String token) {
        // purchaseId appears both in the path and as a body field.
        String url = buildApiUrl("/payment/purchases/" + purchaseId + "/consume");
        Map<String, Object> map = new HashMap<>();
        map.put("purchase_id", purchaseId);
        map.put("token", token);
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.POST);
        requestBuilder.setParams(map);
        return requestBuilder.build();
    }

    /**
     * 更新用户信息
     */
    public HttpRequest updateUser(String userId, String loginToken, int changed) {
        // loginToken is sent only in the POST body, while userId appears in both the path and the
        // body.
        String url = buildApiUrl("/users/" + userId);
        Logger.log("url = " + url);
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", userId);
        map.put("userLoginToken", loginToken);
        map.put("changed", changed);
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.POST);
        requestBuilder.setParams(map);
        return requestBuilder.build();
    }

    /**
     * post('/sync')
     */
    public HttpRequest sync() {
        String url = buildApiUrl("/sync");
        Logger.log("url = " + url);
        Map<String, Object> map = new HashMap<>();
        map.put("garvevio_params", AuthManager.getDeviceInfo().getGarveVioParams());
        map.put("uuid", AuthManager.getDeviceInfo().getUuid());
        // DeviceInfo.getPlayId reads the user info, the same source getPaymentAuth uses.
        map.put("play_id", AuthManager.getDeviceInfo().getPlayId());
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.POST);
        requestBuilder.setParams(map);
        return requestBuilder.build();
    }

    public HttpRequest startConnection(String loginToken) {
        String url = buildSdkUrl("/connection/sdk/start");
        Map<String, Object> map = new HashMap<>();
        // deviceId here is the IdUtils UUID, not the deviceId field that DeviceInfo.init fills.
        map.put("deviceId", AuthManager.getDeviceInfo().getUuid());
        map.put("packageId", AuthManager.getDeviceInfo().getPackageName());
        map.put("loginToken", loginToken);
        map.put("x-locale", AuthManager.getDeviceInfo().getLocale());

        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.POST);
        requestBuilder.setParams(map);
        return requestBuilder.build();
    }

    /**
     * 获取订单
     * /payment/purchases
     */
    public HttpRequest getPurchases(String filter, String productIds) {
        String url = buildApiUrl("/payment/purchases");
        Logger.log("url = " + url);
        Map<String, Object> map = new HashMap<>();
        // A null filter or productIds is left out of the query because setParams skips null
        // values.
        map.put("filter", filter);
        map.put("productIds", productIds);
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.GET);
        requestBuilder.setParams(map);
        return requestBuilder.build();
    }

    /**
     * /api/open-v2/sdk-business/latestVersion
     */
    public HttpRequest getLatestVersion() {
        // setParams is never called, so only the headers added by setUrl go with the request.
        String url = buildApiUrl("/api/open-v2/sdk-business/latestVersion");
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.GET);
        return requestBuilder.build();
    }

    public HttpRequest getPurchase(String purchaseId) {
        String url = buildApiUrl("/payment/purchases/" + purchaseId);
        Logger.log("url = " + url);
        // An empty map adds nothing, because setParams returns before touching the URL when the
        // size is 0.
        HashMap<String, Object> map = new HashMap<>();
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.GET);
        requestBuilder.setParams(map);
        return requestBuilder.build();
    }

    public HttpRequest getProduct(String productId) {
        String url = buildApiUrl("/api/open-v2/sdk-business/products/" + productId);
        Logger.log("url = " + url);
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.GET);
        return requestBuilder.build();
    }

    public HttpRequest getUserInfo(String token) {
        String url = buildSdkUrl("/connection/sdk/user-info");
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        // deviceId and uuid both carry the same IdUtils UUID value.
        map.put("deviceId", AuthManager.getDeviceInfo().getUuid());
        map.put("uuid", AuthManager.getDeviceInfo().getUuid());
        map.put("androidId", AuthManager.getDeviceInfo().getAndroidId());
        map.put("adid", AuthManager.getDeviceInfo().getAdid());
        map.put("packageId", AuthManager.getDeviceInfo().getPackageName());
        map.put("x-locale", AuthManager.getDeviceInfo().getLocale());
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.setUrl(url);
        requestBuilder.setMethod(HttpMethod.GET);
        requestBuilder.setParams(map);
        return requestBuilder.build();
    }
}
