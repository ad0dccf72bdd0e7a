/*
 * Keeps the SDK's persistent state in one private SharedPreferences file, with static save and get
 * pairs for ids, cached login JSON, backup URL settings and a per-user bind-email flag. Most
 * methods take their Context from AuthManager and silently skip or return a default when it is
 * null, while a few take a Context argument instead. Writes use apply(), so disk writes are queued
 * but a read right after a save already sees the new value. Two lookups query a content provider
 * whose authority follows SdkConfig.packageId, and the uuid result is kept in a static field for
 * the process.
 */
package com.garvevio.opensdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.core.Logger;
import com.garvevio.opensdk.core.SdkConfig;

public class SdkStorage {

    /**
     * Filled by the first provider lookup that returns a non-empty uuid; empty or null results are
     * queried again on every call.
     */
    private static String cachedUuid;

    /**
     * A null context or id is ignored rather than throwing; the other Context-taking savers use
     * the same guard.
     */
    public static void saveUserId(Context context, String id) {
        if (context == null || id == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences("BOSSGA_DATA",
                Context.MODE_PRIVATE).edit();
        editor.putString("user_id", id);
        editor.apply();
    }

    /**
     * Skipped before AuthManager is initialized, so an id passed too early is dropped, not stored
     * later.
     */
    public static void saveAndroidId(String id) {
        if (id == null || !AuthManager.isInitialized()) {
            return;
        }

        Context context = AuthManager.getContext();
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("BOSSGA_DATA",
                    Context.MODE_PRIVATE).edit();
            editor.putString("android_id", id);
            editor.apply();
        }
    }

    public static void saveGarveVioUserId(String id) {
        if (id == null || !AuthManager.isInitialized()) {
            return;
        }
        Context context = AuthManager.getContext();
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("BOSSGA_DATA",
                    Context.MODE_PRIVATE).edit();
            editor.putString("garvevio_user_id", id);
            editor.apply();
        }
    }

    public static void saveUserIdParams(Context context, String id) {
        if (context == null || id == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences("BOSSGA_DATA",
                Context.MODE_PRIVATE).edit();
        editor.putString("garvevio_user_id_params", id);
        editor.apply();
    }

    /**
     * Any exception is swallowed here, so a failed write gives the caller no signal.
     */
    public static void saveUrlIndex(int index) {
        try {
            Context context = AuthManager.getContext();
            if (context == null)
                return;
            SharedPreferences.Editor editor = context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).edit();
            editor.putInt("url_index", index);
            editor.apply();

        } catch (Exception ignore) {

        }
    }

    public static void saveUrlBak(String value) {
        try {
            Context context = AuthManager.getContext();
            if (context == null)
                return;
            SharedPreferences.Editor editor = context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).edit();
            editor.putString("url_bak", value);
            editor.apply();

        } catch (Exception ignore) {

        }
    }

    /**
     * save bind email state
     *
     * @param isBindEmail if bind email, corresponding config return 1 otherwise 0
     */
    public static void saveBindEmail(String userId, int isBindEmail) {
        // The key is the prefix plus the raw user id, so each user has a separate flag; a null
        // userId makes the key end in "null".
        Context context = AuthManager.getContext();
        if (context == null)
            return;
        SharedPreferences.Editor editor = context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).edit();
        editor.putInt("KEY_BIND_EMAIL" + userId, isBindEmail);
        editor.apply();
    }

    /**
     * get bind email config
     *
     * @return if no config, return 0
     */
    public static int getBindEmail(String userId) {
        // Returns 0 both when nothing was stored and when no context exists, so callers cannot
        // tell those cases from a stored 0.
        Context context = AuthManager.getContext();
        if (context == null)
            return 0;
        return context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).getInt("KEY_BIND_EMAIL" + userId, 0);
    }

    /**
     * Fields map to keys as they stand: nickname goes under app_id and email under
     * goole_public_key, and getAppInfo reads them back the same way. user_id and access_token are
     * written only when non-null, so a null keeps the previous value.
     */
    public static void saveAppInfo(Context context, UserInfo info) {
        if (context == null || info == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences("BOSSGA_DATA",
                Context.MODE_PRIVATE).edit();
        editor.putString("app_id", info.getNickname());
        if (info.getUserId() != null)
            editor.putString("user_id", info.getUserId());
        editor.putString("goole_public_key", info.getEmail());
        if (info.getToken() != null)
            editor.putString("access_token", info.getToken());
        editor.apply();
    }

    public static void saveAdId(Context context, String adId) {
        if (context == null || adId == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences("BOSSGA_DATA",
                Context.MODE_PRIVATE).edit();
        editor.putString("ad_id", adId);
        editor.apply();
    }

    public static void saveAppJson(Context context, String jsonStr) {
        if (context == null || jsonStr == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences("BOSSGA_DATA",
                Context.MODE_PRIVATE).edit();
        editor.putString("app_json", jsonStr);
        editor.apply();
    }

    public static void saveLoginJson(Context context, String jsonStr) {
        if (context == null || jsonStr == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences("BOSSGA_DATA",
                Context.MODE_PRIVATE).edit();
        editor.putString("login_json", jsonStr);
        editor.apply();
    }

    /**
     * All removals share one editor and one apply(), so the keys go together; context has no null
     * check here.
     */
    public static void removeKeys(Context context, String[] keys) {
        SharedPreferences.Editor editor = context.getSharedPreferences("BOSSGA_DATA",
                Context.MODE_PRIVATE).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Removing app_json and login_json is what makes SdkLogin.login() skip its cached path next
     * time. The in-memory AuthManager session is reset too, with email and phone set to empty
     * strings rather than null.
     */
    public static void clearLoginData(Context context) {
        removeKeys(context, new String[]{
                "app_json",
                "login_json"
        });

        AuthManager.getInstance().setToken(null);
        AuthManager.getInstance().setUserId(null);
        AuthManager.getInstance().setRegion(null);
        AuthManager.getInstance().setEmail("");
        AuthManager.getInstance().setPhone("");
    }

    /**
     * Returns an empty string, not null, when unset or when no context exists.
     */
    public static String getUrlBak() {
        Context context = AuthManager.getContext();
        if (context == null)
            return "";
        return context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).getString("url_bak", "");
    }

    public static int getUrlIndex() {
        Context context = AuthManager.getContext();
        if (context == null)
            return 0;
        return context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).getInt("url_index", 0);
    }

    /**
     * null means AuthManager is not ready or has no context; an empty string means ready but never
     * stored.
     */
    public static String getUserId() {
        if (!AuthManager.isInitialized())
            return null;
        Context context = AuthManager.getContext();
        if (context != null)
            return context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).getString("user_id", "");
        else
            return null;
    }

    public static String getAdId() {
        Context context = AuthManager.getContext();
        if (context != null)
            return context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).getString("ad_id", "");
        return null;
    }

    public static String getAppJson() {
        Context context = AuthManager.getContext();
        if (context == null)
            return null;
        return context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).getString("app_json", null);
    }

    /**
     * Always returns a new object; without a context none of the setters run.
     */
    public static UserInfo getAppInfo() {
        UserInfo userInfo = new UserInfo();
        Context context = AuthManager.getContext();
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE);
            userInfo.setNickname(preferences.getString("app_id", null));
            userInfo.setUserId(preferences.getString("user_id", null));
            userInfo.setEmail(preferences.getString("goole_public_key", null));
        }
        return userInfo;
    }

    /**
     * null here, as from getAppJson, is what login() treats as having no cached session.
     */
    public static String getLoginJson() {
        Context context = AuthManager.getContext();
        if (context == null)
            return null;
        return context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).getString("login_json", null);
    }

    public static String getGarveVioUserIdParams() {
        Context context = AuthManager.getContext();
        if (context != null) {
            // Newlines are stripped on every read, so a value stored across several lines comes
            // back as one line.
            String userIdParams = context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).getString("garvevio_user_id_params", "").replace("\n", "");
            Logger.d("getGarveVioUserIdParams: " + userIdParams + "--------length = " + userIdParams.length());
            return userIdParams;
        } else
            return "";
    }

    public static String getGarveVioUserId() {
        if (!AuthManager.isInitialized())
            return null;
        Context context = AuthManager.getContext();
        if (context != null)
            return context.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).getString("garvevio_user_id", "");
        else
            return null;
    }

    /**
     * Both provider queries use this URI, whose authority follows the configured package id.
     */
    private static Uri getProviderUri() {
        return Uri.parse("content://" + SdkConfig.packageId + ".provider/qoosdk");
    }

    /**
     * Reads the garvevio_user_id column of the provider's last row. Every failure, such as no
     * provider, no rows or a failed lookup, ends as null through the null cursor check or the
     * catch, and the finally block closes the cursor on every path.
     */
    public static String queryGarveVioUserId() {
        Logger.d("isInitialized " + AuthManager.isInitialized());

        String ret = null;

        Cursor cursor = null;
        try {
            cursor = AuthManager.getContext().getContentResolver().query(getProviderUri(), null, null, null, null);
            Logger.d(" cursor = " + cursor);
            if (cursor != null && cursor.moveToLast()) {
                ret = cursor.getString(cursor.getColumnIndex("garvevio_user_id"));
                Logger.d("garvevio_user_id = " + ret);
            }
            Logger.d("garvevio_user_id = " + ret);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("garvevio_user_id error: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    /**
     * Same query as queryGarveVioUserId but for the garvevio_uuid column; once a non-empty value
     * is found, later calls return it without querying.
     */
    public static String getGarveVioUuid() {
        if (TextUtils.isEmpty(cachedUuid)) {
            Cursor cursor = null;
            try {
                cursor = AuthManager.getContext().getContentResolver().query(getProviderUri(), null, null, null, null);
                if (cursor != null && cursor.moveToLast()) {
                    cachedUuid = cursor.getString(cursor.getColumnIndex("garvevio_uuid"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return cachedUuid;
    }
}
