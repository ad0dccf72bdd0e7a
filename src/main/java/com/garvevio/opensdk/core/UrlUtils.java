/*
 * Builds query strings, and strips values for HTTP headers down to printable ASCII.
 */
package com.garvevio.opensdk.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlUtils {

    /**
     * Appends params as a query string. Values are URL-encoded and null values left out.
     */
    public static String buildUrl(String base, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder(base);
        char symbol = base.contains("?") ? '&' : '?';
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                // A skipped entry does not use up the leading '?', because symbol only changes
                // after a pair has been appended.
                continue;
            }
            try {
                sb.append(symbol).append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            symbol = '&';
        }
        return sb.toString();
    }

    /**
     * Keeps only printable ASCII, so the value is safe in an HTTP header. null gives "".
     */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Keeps 0x20 to 0x7E. Tabs, line breaks and non-ASCII letters are dropped, so "Café\n"
            // becomes "Caf".
            if (c >= 0x20 && c < 0x7f) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
