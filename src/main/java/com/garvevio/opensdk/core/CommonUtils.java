/*
 * Null-or-blank checks used across the SDK. The String overloads all negate isEmpty, while the
 * JSONObject overloads count keys instead.
 */
package com.garvevio.opensdk.core;

import android.net.Uri;

import org.json.JSONObject;

/**
 * Empty checks shared by the SDK. A value is empty when it is null or its text is blank.
 */
public class CommonUtils {

    public static boolean isEmpty(Object value) {
        // This works through toString, so a JSONObject with no keys is not empty here, since its
        // text "{}" is not blank. isValid(JSONObject) rejects the same object.
        return value == null || value.toString().trim().length() == 0;
    }

    public static String toSafeString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean isValid(String value) {
        return !isEmpty(value);
    }

    public static boolean hasText(String value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyUri(Uri uri) {
        return isEmpty(uri);
    }

    public static boolean isValid(JSONObject json) {
        // "{}" gives false, because at least one key is needed.
        return json != null && json.length() > 0;
    }

    public static boolean isNotEmpty(JSONObject json) {
        return isValid(json);
    }
}
