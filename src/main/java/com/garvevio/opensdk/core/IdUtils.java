/*
 * Gives each install a random UUID, created on the first request and read back from the
 * "BOSSGA_DATA" preferences afterwards.
 */
package com.garvevio.opensdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class IdUtils {

    /**
     * An id made once per install and kept in the SDK's preferences. null before AuthManager.init.
     */
    public static String getUuid() {
        Context context = AuthManager.getContext();
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so a later call in the same process reads this id back.
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
