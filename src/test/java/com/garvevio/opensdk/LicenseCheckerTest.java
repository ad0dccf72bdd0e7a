/*
 * Runs LicenseChecker under different user states in AuthManager and checks the error code each
 * one ends with.
 */
package com.garvevio.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garvevio.opensdk.core.AuthManager;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The licence check as a game runs it; the stand-in's licence answer always refuses.
 */
public class LicenseCheckerTest extends SdkTestCase {

    @Test
    public void noPlayerIsRefusedWithoutTheServer() throws Exception {
        Answer licence = new Answer();
        new LicenseChecker(activity).checkLicense(licence);
        // No user is set, and licence.error is read without waiting. The refusal with code 10003
        // is therefore given before checkLicense returns.
        assertEquals(10003, code(licence.error));
    }

    @Test
    public void uncheckedTokenIsVerifiedThenRefused() throws Exception {
        JSONObject player = newPlayer("p@example.com");
        AuthManager.getInstance().setUserId(player.getString("user_id"));
        AuthManager.getInstance().setToken(player.getString("token"));

        Answer licence = new Answer();
        new LicenseChecker(activity).checkLicense(licence);
        assertEquals(10003, code(licence.awaitError()));
        // The token went through AuthApi.verifyToken, which set hadCheckToken, before the refusal
        // arrived.
        assertTrue(AuthManager.hadCheckToken);
    }

    @Test
    public void rejectedTokenPassesTheServerError() throws Exception {
        AuthManager.getInstance().setUserId(newPlayer(null).getString("user_id"));
        AuthManager.getInstance().setToken("not-a-token");
        Answer licence = new Answer();
        new LicenseChecker(activity).checkLicense(licence);
        // A token the server rejects ends with the server's own code 8001 rather than 10003.
        assertEquals(8001, code(licence.awaitError()));
    }

    @Test
    public void nullCallbackThrows() {
        assertThrows(RuntimeException.class, () -> new LicenseChecker(activity).checkLicense(null));
    }
}
