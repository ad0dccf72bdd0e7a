/*
 * Supports the web checkout in three ways: it builds the checkout URL from a device and user
 * parameter map, sorts a payment-result redirect URI into a callback type string, and reads the
 * current locale. getCommonParams fills a static map with DeviceInfo fields once and refreshes
 * only the locale on each call. getCheckoutUrl writes token and order fields into that same shared
 * map, then passes it to UrlUtils.buildUrl with the web base URL.
 */
package com.garvevio.opensdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.core.CommonUtils;
import com.garvevio.opensdk.core.SdkConfig;
import com.garvevio.opensdk.core.UrlUtils;

import java.util.HashMap;
import java.util.Map;

public class PaymentHelper {
    /**
     * Built once and then reused. getCheckoutUrl writes directly into this map, so its token,
     * direction, order and product entries stay there for later callers.
     */
    private static Map<String, Object> cachedParams;

    public static String getLocale(Context c) {
        // Locale.toString gives the language and country joined by an underscore, e.g. en_US.
        return c.getResources().getConfiguration().locale.toString();
    }

    /**
     * Returns an empty string unless the path contains /payment/pay/result. A query containing
     * google anywhere wins first. Otherwise status=canceled gives the canceled type, and any other
     * status, or none, counts as success; e.g. ?status=paid returns callback_type_payment_success.
     */
    public static String getCallbackType(Uri uri) {
        if (!CommonUtils.isEmpty(uri) && uri.getPath().contains("/payment/pay/result")) {
            if (uri.getQuery().contains("google")) {
                return "callback_type_payment_google";
            } else {
                String status = uri.getQueryParameter("status");

                if (TextUtils.equals("canceled", status)) {
                    return "callback_type_payment_canceled";
                } else {
                    return "callback_type_payment_success";
                }
            }
        }
        return "";
    }

   /**
    * Adds the token, orientation, order id and developer payload to the shared common params, then
    * appends them all to the web base URL plus /web/check-out.
    */
   public static  String getCheckoutUrl(String token, String productId, boolean landscape) {
        Map<String, Object> params = getCommonParams();

        params.put("token", token);
        // landscape sends direction 0, portrait sends 1.
        params.put("direction", landscape ? 0 : 1);
        params.put("cpOrderId", AuthManager.cpOrderId);
        params.put("developerPayload", AuthManager.developerPayload);
        // product_id is written only when non-empty; an empty id leaves in place any product_id an
        // earlier call stored.
        if(!TextUtils.isEmpty(productId)){
            params.put("product_id",productId);
        }
        return UrlUtils.buildUrl(SdkConfig.getWebBaseUrl() + "/web/check-out", params);
    }

    public static Map<String, Object> getCommonParams() {
        Context context = AuthManager.getContext();
        // Device fields are read on the first call only. If AuthManager has no context at that
        // time, the context block is skipped, and because the map is then non-null those keys are
        // not added on later calls.
        if (cachedParams == null) {
            cachedParams = new HashMap<>();
            cachedParams.put("os", AuthManager.getDeviceInfo().getOsVersion());
            cachedParams.put("device", AuthManager.getDeviceInfo().getDevice());
            cachedParams.put("device_model", AuthManager.getDeviceInfo().getModel());
            cachedParams.put("sdk_version", AuthManager.getDeviceInfo().getSdkVersion());
            cachedParams.put("X-Channel-Name", AuthManager.getDeviceInfo().getChannel());
            cachedParams.put("X-SDK-Code", AuthManager.getDeviceInfo().getSdkCode());
            cachedParams.put("X-Manufacturer", AuthManager.getDeviceInfo().getManufacturer());
            cachedParams.put("X-Fingerprint", AuthManager.getDeviceInfo().getFingerprint());
            if (context != null) {
                cachedParams.put("package_id", AuthManager.getDeviceInfo().getPackageName());
                cachedParams.put("device_id", AuthManager.getDeviceInfo().getDeviceId());
                cachedParams.put("android_id", AuthManager.getDeviceInfo().getAndroidId());
                cachedParams.put("adid", AuthManager.getDeviceInfo().getAdid());
                cachedParams.put("uuid", AuthManager.getDeviceInfo().getUuid());
                cachedParams.put("garvevio_params", AuthManager.getDeviceInfo().getGarveVioParams());
                cachedParams.put("garvevio_uuid", AuthManager.getDeviceInfo().getGarveVioUuid());
            }
        }
        // The locale is rewritten on every call, so a language change after the first call still
        // shows up.
        if (context != null) {
            cachedParams.put("locale", getLocale(context));
        }
        return cachedParams;
    }
}
