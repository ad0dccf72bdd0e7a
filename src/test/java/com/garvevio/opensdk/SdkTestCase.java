package com.garvevio.opensdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.core.AuthApi;
import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.core.SdkConfig;
import com.garvevio.opensdk.request.ApiClient;
import com.garvevio.opensdk.stubs.GarveVioServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * A game's Activity with the SDK started and pointed at the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected static GarveVioServer server;
    protected ActivityController<Activity> controller;
    protected Activity activity;

    @Before
    public void startSdk() throws Exception {
        if (server == null) {
            server = GarveVioServer.start(0);
        }
        SdkConfig.sdkBaseUrl = SdkConfig.apiBaseUrl = SdkConfig.webBaseUrl = server.baseUrl();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        AuthManager.init(activity, "sha256");
        SdkStorage.clearLoginData(activity);
        AuthManager.hadCheckToken = false;
    }

    /** Lets answers still on their way land in this test, not the next. */
    @After
    public void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("no answer in time");
    }

    /** A server that answers every request with status and body, or with no body when body is null. */
    protected static String answering(int status, String body) throws IOException {
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", ex -> {
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body == null ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        other.start();
        return "http://localhost:" + other.getAddress().getPort();
    }

    protected static int code(String json) throws Exception {
        return new JSONObject(json).getInt("code");
    }

    protected static JSONObject data(String json) throws Exception {
        return new JSONObject(json).getJSONObject("data");
    }

    /** The login page's last step on the stand-in; a player with no e-mail is asked to bind one. */
    protected static String resultUrl(String loginToken, String email) {
        return server.baseUrl() + "/connection/sdk/result?loginToken=" + loginToken + (email == null ? "" : "&email=" + email);
    }

    /** A new player signed in on the stand-in, as its login page would: {user_id, token, ...}. */
    protected static JSONObject newPlayer(String email) throws Exception {
        Answer start = new Answer();
        ApiClient.getInstance().startConnection("", start);
        Answer result = new Answer();
        ApiClient.getInstance().fetchWithUrl(resultUrl(data(start.await()).getString("loginToken"), email), result);
        return data(result.await());
    }

    /** A new player whose token the SDK has verified. */
    protected JSONObject signIn(String email) throws Exception {
        JSONObject user = newPlayer(email);
        Answer verify = new Answer();
        AuthApi.verifyToken(activity, user.getString("user_id"), user.getString("token"), verify);
        verify.await();
        return user;
    }

    /** One callback's answer. */
    protected static class Answer implements GarveVioCallback {
        public volatile String success;
        public volatile String error;

        @Override
        public void onSuccess(String result) {
            success = result;
        }

        @Override
        public void onError(String error) {
            this.error = error;
        }

        boolean done() {
            return success != null || error != null;
        }

        /** The success answer; fails on an error. */
        String await() throws Exception {
            SdkTestCase.await(this::done);
            assertTrue("error: " + error, success != null);
            return success;
        }

        String awaitError() throws Exception {
            SdkTestCase.await(this::done);
            assertTrue("success: " + success, error != null);
            return error;
        }
    }
}
