/*
 * Drives ApiClient against the test's HTTP server and checks both the JSON answers and the error
 * codes failures carry. Each call gets a fresh Answer, so one call's outcome is never mixed with
 * another's. Two tests point SdkConfig.apiBaseUrl at a closed port or a fixed-answer server to
 * reach ApiRequest's fallback error codes.
 */
package com.garvevio.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.core.IdUtils;
import com.garvevio.opensdk.core.SdkConfig;
import com.garvevio.opensdk.request.ApiClient;
import com.garvevio.opensdk.request.Http;
import com.garvevio.opensdk.request.HttpConnector;
import com.garvevio.opensdk.request.HttpRequest;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;

/**
 * Server calls a game makes through ApiClient, against the stand-in.
 */
public class ApiClientTest extends SdkTestCase {
    /**
     * ApiClient is a singleton, so every test shares this instance.
     */
    private final ApiClient api = ApiClient.getInstance();

    @Test
    public void productsAreListedPagedAndFound() throws Exception {
        Answer all = new Answer();
        api.fetchProducts(all);
        assertEquals(3, new JSONObject(all.await()).getJSONArray("data").length());

        Answer page = new Answer();
        // With three products and both arguments set to 2, this page holds only the third product,
        // while total still counts all three.
        api.fetchProductList(2, 2, page);
        JSONObject paged = data(page.await());
        assertEquals(3, paged.getInt("total"));
        assertEquals("vip_month", paged.getJSONArray("list").getJSONObject(0).getString("id"));

        Answer one = new Answer();
        api.fetchProduct("gems_100", one);
        assertEquals("100 Gems", data(one.await()).getString("name"));

        Answer unknown = new Answer();
        api.fetchProduct("no_such_product", unknown);
        // An unknown product id comes back through onError with code 4004.
        assertEquals(4004, code(unknown.awaitError()));
    }

    @Test
    public void paidPurchaseIsListedAndConsumedOnce() throws Exception {
        signIn("player@example.com");
        String token = AuthManager.getUserInfo().getToken();
        Answer page = new Answer();
        api.fetchWithUrl(PaymentHelper.getCheckoutUrl(token, "gems_550", false), page);
        // (?s) lets . span the page's line breaks, and the group keeps the word characters after
        // "order_id=", which are the order's id.
        String orderId = page.await().replaceAll("(?s).*order_id=(\\w+).*", "$1");

        Answer unpaid = new Answer();
        api.fetchPurchase(orderId, unpaid);
        // Before the server marks the order paid, fetching it is refused with 4002.
        assertEquals(4002, code(unpaid.awaitError()));

        server.markPaid(orderId);
        Answer list = new Answer();
        // With a null first argument, the product id alone still finds the order.
        api.fetchPurchases(null, "gems_550", list);
        assertEquals(orderId, new JSONObject(list.await()).getJSONArray("data").getJSONObject(0).getString("id"));
        Answer paid = new Answer();
        api.fetchPurchase(orderId, paid);
        assertEquals("paid", data(paid.await()).getString("status"));

        Answer consume = new Answer();
        api.consumePurchase(orderId, token, consume);
        assertTrue(data(consume.await()).getBoolean("consumed"));
        Answer again = new Answer();
        api.consumePurchase(orderId, token, again);
        // A second consume of the same order fails with 4009, so an order is consumed only once.
        assertEquals(4009, code(again.awaitError()));
    }

    @Test
    public void userIsSynced() throws Exception {
        JSONObject user = signIn("player@example.com");
        Answer auth = new Answer();
        api.fetchPaymentAuth(user.getString("user_id"), 0, 0, auth);
        String paymentToken = data(auth.await()).getString("token");

        Answer update = new Answer();
        // changed is 0 because the same user id is passed again.
        api.updateUser(user.getString("user_id"), paymentToken, 0, update);
        assertFalse(data(update.await()).getBoolean("licensed"));

        Answer sync = new Answer();
        api.sync(sync);
        // The sync answer echoes the install's UUID from IdUtils.
        assertEquals(IdUtils.getUuid(), data(sync.await()).getString("uuid"));
    }

    @Test
    public void latestVersionIsFetched() throws Exception {
        Answer version = new Answer();
        api.fetchLatestVersion(version);
        assertEquals("2.0.8", data(version.await()).getString("version"));
    }

    @Test
    public void serverDownReachesOnError() throws Exception {
        // Binding port 0 picks a free port, and closing it at once leaves a port that refuses
        // connections. The request then takes ApiRequest's IOException path, which gives code -1.
        try (ServerSocket closed = new ServerSocket(0)) {
            SdkConfig.apiBaseUrl = "http://localhost:" + closed.getLocalPort();
        }
        Answer down = new Answer();
        api.fetchLatestVersion(down);
        assertEquals(-1, code(down.awaitError()));

        SdkConfig.apiBaseUrl = answering(503, null);
        Answer noBody = new Answer();
        api.fetchLatestVersion(noBody);
        // With no body there is no server code, so ApiRequest falls back to the HTTP status.
        assertEquals(503, code(noBody.awaitError()));
    }

    @Test
    public void httpSettings() throws Exception {
        // Both settings are written to JVM system properties, and a maximum of 0 connections is
        // rejected.
        HttpConnector.setKeepAlive(false);
        assertEquals("false", System.getProperty("http.keepAlive"));
        HttpConnector.setMaxConnections(4);
        assertEquals("4", System.getProperty("http.maxConnections"));
        assertThrows(IllegalArgumentException.class, () -> HttpConnector.setMaxConnections(0));

        // A POST built without any parameters still reaches the server and gets a 200.
        HttpRequest noParams = new HttpRequest.Builder().setMethod(Http.HttpMethod.POST).setUrl(server.baseUrl() + "/sync").build();
        assertEquals(200, HttpConnector.create(5000).execute(noParams).getStatusCode());
    }
}
