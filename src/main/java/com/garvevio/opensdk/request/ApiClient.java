/*
 * Shared entry point for SDK server calls. Each method asks ApiEndpoints for a ready HttpRequest
 * and hands it, with the caller's callback, to a new ApiRequest that runs it. The single instance
 * is created when the class loads. ApiClient keeps no per-call state, so calls do not affect each
 * other; threading and delivery of results are up to ApiRequest.
 */
package com.garvevio.opensdk.request;

import com.garvevio.opensdk.common.GarveVioCallback;

public class ApiClient {
    /**
     * Eager creation means getInstance always returns this same object, with no lazy setup.
     */
    private static ApiClient instance = new ApiClient();
    private ApiEndpoints api;

    private ApiClient() {
        api = new ApiEndpoints();
    }

    public static ApiClient getInstance() {
        return instance;
    }

    public void fetchProductList(int page, int size, GarveVioCallback callback) {
        // Each request is built at call time, so the device headers and the stored token reflect
        // AuthManager's state when the method is invoked.
        ApiRequest request = new ApiRequest(api.getProductList(page, size));
        request.execute(callback);
    }

    /**
     * 拉取可购买商品列表
     */
    public void fetchProducts(GarveVioCallback callback) {
        ApiRequest request = new ApiRequest(api.getProducts());
        request.execute(callback);
    }

    /**
     * 同步用户
     */
    public void fetchPaymentAuth(String playUserId, int userIdChanged, int changed, GarveVioCallback callback) {
        // playUserId and both change flags go straight into a POST body; ApiEndpoints adds play_id
        // from the stored user info.
        ApiRequest request = new ApiRequest(api.getPaymentAuth(playUserId, userIdChanged, changed));
        request.execute(callback);
    }

    /**
     * Takes a full URL rather than a path, so no base URL is put in front of it.
     */
    public void fetchWithUrl(String url, GarveVioCallback callback) {
        ApiRequest request = new ApiRequest(api.getWithUrl(url));
        request.execute(callback);
    }

    /**
     * 更新用户信息
     */
    public void updateUser(String userId, String loginToken, int changed, GarveVioCallback callback) {
        // userId becomes both the path segment and a body field of the request.
        ApiRequest request = new ApiRequest(api.updateUser(userId, loginToken, changed));

        request.execute(callback);
    }

    /**
     * 消耗订单
     */
    public void consumePurchase(String purchaseId, String token, GarveVioCallback callback) {
        ApiRequest request = new ApiRequest(api.consumePurchase(purchaseId, token));

        request.execute(callback);
    }

    /**
     * 获取最新版本
     */
    public void fetchLatestVersion(GarveVioCallback callback) {
        ApiRequest request = new ApiRequest(api.getLatestVersion());

        request.execute(callback);
    }

    public void startConnection(String loginToken, GarveVioCallback callback) {
        ApiRequest request = new ApiRequest(api.startConnection(loginToken));
        request.execute(callback);
    }

    /**
     * 获取订单
     */
    public void fetchPurchases(String filter, String productIds, GarveVioCallback callback) {
        ApiRequest request = new ApiRequest(api.getPurchases(filter, productIds));

        request.execute(callback);
    }

    /**
     * 同步用户
     */
    public void sync(GarveVioCallback callback) {
        // Takes no caller input; the body comes entirely from stored device and user values.
        ApiRequest request = new ApiRequest(api.sync());

        request.execute(callback);
    }

    public void fetchPurchase(String purchaseId, GarveVioCallback callback) {
        ApiRequest request = new ApiRequest(api.getPurchase(purchaseId));

        request.execute(callback);
    }

    public void fetchProduct(String productId, GarveVioCallback callback) {
        ApiRequest request = new ApiRequest(api.getProduct(productId));
        request.execute(callback);
    }

    /**
     * 获取用户信息
     */
    public void fetchUserInfo(String loginToken, GarveVioCallback callback) {
        ApiRequest request = new ApiRequest(api.getUserInfo(loginToken));

        request.execute(callback);
    }


}
