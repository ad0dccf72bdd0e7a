/*
 * Small helpers used across the SDK: request signing, the device id, Base64 of the user id,
 * opening links, toasts, and drawables sized in pixels.
 */
package com.garvevio.opensdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class SdkUtils {

    /**
     * X-Sign: hex digest of the header values sorted by name, then the time, by the sign method of
     * DeviceInfo (sha256, else sha1).
     */
    public static String sign(Map<String, Object> map, long time) {
        // Example: the map {b=2, a=1} with time 100 gives the text "a=1&b=2&100", and a null value
        // adds "a=&". The TreeMap sorts keys by natural order, so keys must be non-null and
        // comparable with each other.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(map).entrySet()) {
            sb.append(entry.getKey()).append('=').append(CommonUtils.toSafeString(entry.getValue())).append('&');
        }
        sb.append(time);
        // Any other sign method, null before init included, falls back to SHA-1.
        String algorithm = "sha256".equals(AuthManager.getDeviceInfo().getSignMethod()) ? "SHA-256" : "SHA-1";
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte, which gives 64 characters for SHA-256 and 40
                // for SHA-1.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The signature is then the empty string.
            return "";
        }
    }

    /**
     * Android gives no hardware id without a permission, so the device id is the Android id.
     */
    public static String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String buildUserIdParams(String userId) {
        // Base64.DEFAULT ends the output with a line break and wraps long output into lines.
        // userId must be non-null.
        return Base64.encodeToString(userId.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e("no app opens " + url);
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 300 dp at density 2.625 is 787.5, and adding 0.5
        // gives 788.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static GradientDrawable roundRectDrawable(int color, int radius) {
        return cornerDrawable(color, radius, radius, radius, radius);
    }

    public static GradientDrawable cornerDrawable(int color, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Radii come as x,y pairs per corner, in the order top-left, top-right, bottom-right,
        // bottom-left. Equal pairs give circular corners. The values are pixels, so callers
        // convert dp first.
        drawable.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft});
        return drawable;
    }
}
