/*
 * Mutable static settings: the GarveVio app's package and three base URLs. Tests reassign the URL
 * fields between calls to reach an unreachable port or another server, and later requests follow
 * the new value.
 */
package com.garvevio.opensdk.core;

/**
 * SDK 配置. The base URLs are settings: a game or a test may point them at another server, such as
 * the stand-in in stubs/.
 */
public class SdkConfig {
    /**
     * Package of the GarveVio app: its login action, AUTH broadcast and content provider are named
     * after it.
     */
    public static String packageId = "com.garvevio.app";

    /**
     * Login connection endpoints.
     */
    public static String sdkBaseUrl = "https://sdk.garvevio.com";

    /**
     * User, payment and product endpoints.
     */
    public static String apiBaseUrl = "https://api.garvevio.com";

    /**
     * Web pages such as the checkout page.
     */
    public static String webBaseUrl = "https://m.garvevio.com";

    /**
     * Returns the field's current value, so a reassignment of webBaseUrl shows through.
     */
    public static String getWebBaseUrl() {
        return webBaseUrl;
    }
}
