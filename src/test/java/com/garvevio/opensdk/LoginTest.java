/*
 * Runs SdkLogin end to end in Robolectric, with the test acting as the login web pages and as the
 * GarveVio app. Web-login tests drive the LoginFragment dialog by calling its WebViewClient and
 * WebChromeClient directly, then idle the main looper so posted work runs. Server calls finish on
 * worker threads, hence the await calls. App-login tests register an activity for the app's login
 * action and answer through its AUTH broadcast. The shared login Answer receives the outcome of
 * the first login each test starts.
 */
package com.garvevio.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;

import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.core.SdkConfig;
import com.garvevio.opensdk.request.ApiClient;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.net.URLEncoder;

/**
 * Login as a game starts it, with the test playing the login pages and the GarveVio app.
 */
public class LoginTest extends SdkTestCase {
    private final Answer login = new Answer();

    /** Starts a web login and waits until the dialog has loaded its page. */
    private LoginFragment startWebLogin() throws Exception {
        // The third argument is false here. garveVioAppSignsThePlayerIn passes true, and the
        // started intent then carries forbid_visitor=true.
        new SdkLogin().login(login, activity, false);
        // Idling runs the posted work that adds the dialog, so the tag lookup can find it.
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment dialog = (LoginFragment) activity.getFragmentManager().findFragmentByTag("GarveVioDialog");
        // The page address comes from a server call, so the test waits until either a page is set
        // or the error panel shows.
        await(() -> dialog.pageUrl != null || dialog.errorLayout.getVisibility() == View.VISIBLE);
        return dialog;
    }

    private static boolean open(LoginFragment dialog, String url) {
        // Calls the client the way the web view would on a navigation. true means the dialog
        // handled the URL itself instead of loading it.
        boolean handled = shadowOf(dialog.webView).getWebViewClient().shouldOverrideUrlLoading(dialog.webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static String loginToken(LoginFragment dialog) {
        // The login page's address carries the session token that result URLs must match.
        return Uri.parse(dialog.pageUrl).getQueryParameter("loginToken");
    }

    @Test
    public void webLoginSignsThePlayerIn() throws Exception {
        LoginFragment dialog = startWebLogin();
        assertEquals(dialog.pageUrl, shadowOf(dialog.webView).getLastLoadedUrl());
        // The receiver does nothing; getResult is true only after the dialog's chrome client has
        // confirmed the alert.
        JsResult alert = new JsResult(result -> { });
        shadowOf(dialog.webView).getWebChromeClient().onJsAlert(dialog.webView, dialog.pageUrl, "Welcome", alert);
        assertTrue("the page's alert is answered", alert.getResult());

        // The dialog handles the finished-login URL itself and completes the login from it.
        assertTrue(open(dialog, resultUrl(loginToken(dialog), "player@example.com")));
        JSONObject user = data(login.await());
        // After success the id is both in memory and in SdkStorage, the player counts as logged
        // in, and the dialog is gone.
        assertEquals(user.getString("user_id"), AuthManager.getUserInfo().getUserId());
        assertEquals(user.getString("user_id"), SdkStorage.getUserId());
        assertEquals("player@example.com", AuthManager.getUserInfo().getEmail());
        assertTrue(AuthManager.loggedIn);
        assertNull(activity.getFragmentManager().findFragmentByTag("GarveVioDialog"));
    }

    @Test
    public void closingTheDialogCancelsLogin() throws Exception {
        LoginFragment dialog = startWebLogin();
        dialog.closeButton.performClick();
        // Closing the dialog ends the login with code 1009.
        assertEquals(1009, code(login.awaitError()));
    }

    @Test
    public void failedStartShowsErrorAndRetryStartsAgain() throws Exception {
        // The same closed-port trick as in ApiClientTest makes the start request fail, and code -1
        // appears in the error panel.
        try (ServerSocket closed = new ServerSocket(0)) {
            SdkConfig.sdkBaseUrl = "http://localhost:" + closed.getLocalPort();
        }
        LoginFragment dialog = startWebLogin();
        assertEquals(View.VISIBLE, dialog.errorLayout.getVisibility());
        assertEquals(-1, code(dialog.errorText.getText().toString()));

        // Pointing back at the working server before Retry lets the second start load a page.
        SdkConfig.sdkBaseUrl = server.baseUrl();
        dialog.retryButton.performClick();
        await(() -> dialog.pageUrl != null);
        assertEquals(dialog.pageUrl, shadowOf(dialog.webView).getLastLoadedUrl());
    }

    @Test
    public void loginAfterStateSavedReplacesTheDialog() throws Exception {
        LoginFragment first = startWebLogin();
        // Saves the activity's state, as happens when it goes to the background, before the second
        // login is started.
        controller.pause().stop().saveInstanceState(new Bundle());
        new SdkLogin().login(new Answer(), activity, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The first login ends with 1009 and a new dialog instance takes the tag; the second
        // login's Answer is not checked.
        assertEquals(1009, code(login.awaitError()));
        assertNotSame(first, activity.getFragmentManager().findFragmentByTag("GarveVioDialog"));
    }

    @Test
    public void thirdPartyPageOpensOutsideAndIsPolledOnResume() throws Exception {
        LoginFragment dialog = startWebLogin();
        String page = dialog.pageUrl;
        // A page that is not a login step opens in an outside app and shows up as the next started
        // activity.
        assertTrue(open(dialog, server.baseUrl() + "/terms"));
        assertEquals(server.baseUrl() + "/terms", shadowOf(activity).getNextStartedActivity().getDataString());

        String third = server.baseUrl() + "/connection/sdk/third?provider=google";
        assertTrue(open(dialog, third));
        assertEquals(third, shadowOf(activity).getNextStartedActivity().getDataString());
        // The web view stays on the login page while the third-party page is open outside.
        assertEquals(page, shadowOf(dialog.webView).getLastLoadedUrl());

        // The third-party page signs the player in outside the app; the dialog asks on resume.
        Answer outside = new Answer();
        // Requesting the result URL directly, not through the dialog, finishes the login the way
        // the outside page would.
        ApiClient.getInstance().fetchWithUrl(resultUrl(loginToken(dialog), "p@example.com"), outside);
        String userId = data(outside.await()).getString("user_id");
        // Pausing and resuming makes the dialog ask about its session, which the outside login has
        // already completed.
        controller.pause().resume();
        assertEquals(userId, data(login.await()).getString("user_id"));
    }

    @Test
    public void transitPageFetchesTheResultFromR() throws Exception {
        LoginFragment dialog = startWebLogin();
        // The transit page loads the URL given in its r parameter. A URL that answers 8002 makes
        // the dialog show its error panel.
        String noData = answering(200, "{\"code\":8002,\"message\":\"login session not found\"}");
        open(dialog, server.baseUrl() + "/transit?r=" + URLEncoder.encode(noData, "UTF-8"));
        await(() -> dialog.errorLayout.getVisibility() == View.VISIBLE);

        String result = resultUrl(loginToken(dialog), "p@example.com");
        // Given a real result URL instead, the same transit page completes the login.
        assertTrue(open(dialog, server.baseUrl() + "/transit?r=" + URLEncoder.encode(result, "UTF-8")));
        login.await();
        assertTrue(AuthManager.loggedIn);
    }

    @Test
    public void bindEmailStepCompletesLoginWhenClosed() throws Exception {
        LoginFragment dialog = startWebLogin();
        // A result without an email leads to the bind-email page instead of completing the login.
        open(dialog, resultUrl(loginToken(dialog), null));
        await(() -> dialog.pageUrl.contains("/bind-email"));
        assertEquals(dialog.pageUrl, shadowOf(dialog.webView).getLastLoadedUrl());

        dialog.closeButton.performClick();
        String userId = data(login.await()).getString("user_id");
        // Closing that step still completes the login and records bind-email value 1 for the user.
        assertEquals(1, SdkStorage.getBindEmail(userId));
    }

    /** Registers the GarveVio app for its login action. */
    private void installGarveVioApp() {
        ComponentName app = new ComponentName(SdkConfig.packageId, SdkConfig.packageId + ".AuthActivity");
        IntentFilter filter = new IntentFilter(SdkConfig.packageId + ".action.VIEW");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The action, the DEFAULT category and the "qoohelper" data scheme let an implicit intent
        // for the app's login action resolve to this activity.
        filter.addDataScheme("qoohelper");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private void appAnswers(String extra, String value) {
        // The app answers with a broadcast on packageId + ".sdk.AUTH"; idling delivers it to the
        // SDK's receiver.
        activity.sendBroadcast(new Intent(SdkConfig.packageId + ".sdk.AUTH").putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void garveVioAppSignsThePlayerIn() throws Exception {
        installGarveVioApp();
        JSONObject player = newPlayer("p@example.com");
        new SdkLogin().login(login, activity, true);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SdkConfig.packageId + ".action.VIEW", started.getAction());
        // The login intent's data carries the SDK version, the same "2.0.8" the version endpoint
        // reports.
        assertEquals("2.0.8", started.getData().getQueryParameter("sdk_version"));
        assertEquals("true", started.getData().getQueryParameter("forbid_visitor"));

        // The player JSON passed as "result" is taken as the login, and its token becomes the
        // current token.
        appAnswers("result", player.toString());
        assertEquals(player.getString("user_id"), data(login.await()).getString("user_id"));
        assertEquals(player.getString("token"), AuthManager.getUserInfo().getToken());
    }

    @Test
    public void garveVioAppErrorsReachTheGame() throws Exception {
        installGarveVioApp();
        new SdkLogin().login(login, activity, false);
        appAnswers("error", "{\"code\":1009,\"message\":\"closed\"}");
        // An "error" extra reaches the game unchanged.
        assertEquals("{\"code\":1009,\"message\":\"closed\"}", login.awaitError());

        Answer second = new Answer();
        new SdkLogin().login(second, activity, false);
        // A "result" that is not JSON ends with parse error 1001.
        appAnswers("result", "not json");
        assertEquals(1001, code(second.awaitError()));
    }

    @Test
    public void cachedLoginNeedsNoServer() throws Exception {
        LoginFragment dialog = startWebLogin();
        open(dialog, resultUrl(loginToken(dialog), "p@example.com"));
        String userId = data(login.await()).getString("user_id");
        // Sets the same bind-email value 1 that the closed bind-email step stores in
        // bindEmailStepCompletesLoginWhenClosed.
        SdkStorage.saveBindEmail(userId, 1);

        // Port 1 refuses connections, so any server call would fail here.
        SdkConfig.sdkBaseUrl = SdkConfig.apiBaseUrl = "http://localhost:1";
        Answer cached = new Answer();
        new SdkLogin().login(cached, activity, false);
        // cached.success is read without waiting, so the stored login JSON is delivered before
        // login returns.
        assertEquals(SdkStorage.getLoginJson(), cached.success);
        assertEquals(userId, AuthManager.getUserInfo().getUserId());
    }
}
