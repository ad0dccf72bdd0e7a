package com.garvevio.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.core.SdkConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The SDK's stored data, and the GarveVio app's ids read through its content provider.
 */
public class SdkStorageTest extends SdkTestCase {

    /** The GarveVio app's provider, as the test plays the app. */
    public static class GarveVioProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"garvevio_user_id", "garvevio_uuid"});
            cursor.addRow(new Object[]{"old", "old-uuid"});
            cursor.addRow(new Object[]{"gv-42", "gv-uuid"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void savedValuesAreReadBackFromBossgaData() {
        SdkStorage.saveUrlIndex(2);
        SdkStorage.saveUrlBak("https://backup.example.com");
        SdkStorage.saveAdId(activity, "ad-1");
        SdkStorage.saveGarveVioUserId("gv-1");
        SdkStorage.saveUserIdParams(activity, "dXNlcg==\n");
        SdkStorage.saveBindEmail("u1", 1);
        UserInfo info = new UserInfo();
        info.setUserId("u1");
        info.setNickname("app-1");
        info.setEmail("key");
        SdkStorage.saveAppInfo(activity, info);

        assertEquals(2, SdkStorage.getUrlIndex());
        assertEquals("https://backup.example.com", SdkStorage.getUrlBak());
        assertEquals("ad-1", SdkStorage.getAdId());
        assertEquals("gv-1", SdkStorage.getGarveVioUserId());
        assertEquals("dXNlcg==", SdkStorage.getGarveVioUserIdParams());
        assertEquals(1, SdkStorage.getBindEmail("u1"));
        assertEquals(0, SdkStorage.getBindEmail("u2"));
        assertEquals("app-1", SdkStorage.getAppInfo().getNickname());
        assertEquals("u1", activity.getSharedPreferences("BOSSGA_DATA", Context.MODE_PRIVATE).getString("user_id", null));
    }

    @Test
    public void clearLoginDataDropsTheCachedLogin() {
        SdkStorage.saveAppJson(activity, "{\"user_id\":\"u1\"}");
        SdkStorage.saveLoginJson(activity, "{\"data\":{}}");
        AuthManager.getInstance().setUserId("u1");
        AuthManager.getInstance().setToken("t1");

        SdkStorage.clearLoginData(activity);
        assertNull(SdkStorage.getAppJson());
        assertNull(SdkStorage.getLoginJson());
        assertNull(AuthManager.getUserInfo().getUserId());
        assertNull(AuthManager.getUserInfo().getToken());
    }

    @Test
    public void garveVioAppIdsComeFromItsProvider() {
        assertNull(SdkStorage.queryGarveVioUserId());
        assertNull(SdkStorage.getGarveVioUuid());

        Robolectric.setupContentProvider(GarveVioProvider.class, SdkConfig.packageId + ".provider");
        assertEquals("gv-42", SdkStorage.queryGarveVioUserId());
        assertEquals("gv-uuid", SdkStorage.getGarveVioUuid());
    }
}
