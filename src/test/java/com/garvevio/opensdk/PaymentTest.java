package com.garvevio.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.garvevio.opensdk.common.PaymentCallback;
import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.request.ApiClient;

import org.junit.Test;

/**
 * The payment dialog as a game shows it, with the test playing the checkout page.
 */
public class PaymentTest extends SdkTestCase {
    private final Paid paid = new Paid();
    private PaymentFragment payment;

    private static class Paid implements PaymentCallback {
        volatile String complete;
        volatile String error;
        volatile int cancels;

        @Override
        public void onComplete(String order) {
            complete = order;
        }

        @Override
        public void onError(String error) {
            this.error = error;
        }

        @Override
        public void onCancel() {
            cancels++;
        }
    }

    /** Shows the payment dialog and waits until it has loaded a checkout page or shown an error. */
    private void show() throws Exception {
        payment = PaymentFragment.newInstance();
        payment.setCallback(paid);
        payment.setProductId("gems_100");
        payment.show(activity.getFragmentManager(), "pay");
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> shadowOf(payment.webView).getLastLoadedUrl() != null || payment.errorLayout.getVisibility() == View.VISIBLE);
    }

    private boolean open(String path) {
        boolean handled = shadowOf(payment.webView).getWebViewClient().shouldOverrideUrlLoading(payment.webView, server.baseUrl() + path);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Opens the checkout page the dialog loaded, which makes an unpaid order; returns its id. */
    private String checkout() throws Exception {
        Answer page = new Answer();
        ApiClient.getInstance().fetchWithUrl(shadowOf(payment.webView).getLastLoadedUrl(), page);
        return page.await().replaceAll("(?s).*order_id=(\\w+).*", "$1");
    }

    private boolean closed() {
        return activity.getFragmentManager().findFragmentByTag("pay") == null;
    }

    @Test
    public void paidOrderCompletesThePayment() throws Exception {
        signIn("p@example.com");
        show();
        String url = shadowOf(payment.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/web/check-out?"));
        assertTrue(url, url.contains("token=" + AuthManager.getUserInfo().getToken()) && url.contains("product_id=gems_100"));

        String orderId = checkout();
        server.markPaid(orderId);
        assertTrue(open("/payment/pay/result?order_id=" + orderId));
        await(() -> paid.complete != null);
        assertTrue(paid.complete.contains(orderId));
        assertTrue(closed());
        assertEquals(0, paid.cancels);
    }

    @Test
    public void unpaidOrderReportsTheServerError() throws Exception {
        signIn("p@example.com");
        show();
        open("/payment/pay/result?order_id=" + checkout());
        await(() -> paid.error != null);
        assertEquals(4002, code(paid.error));
        assertTrue(closed());
    }

    @Test
    public void resultPagesCancelOrReportTheMessage() throws Exception {
        signIn("p@example.com");
        show();
        assertFalse(open("/payment/pay/result?order_id=1&message=declined"));
        assertEquals(10003, code(paid.error));
        assertFalse(closed());

        open("/payment/pay/result?status=canceled");
        assertEquals(1, paid.cancels);
        assertTrue(closed());
    }

    @Test
    public void closePageClosesAndCancels() throws Exception {
        signIn("p@example.com");
        show();
        assertTrue(open("/payment/close"));
        assertTrue(closed());
        assertEquals(1, paid.cancels);
    }

    @Test
    public void googleResultKeepsTheProductForRetry() throws Exception {
        signIn("p@example.com");
        show();
        String page = payment.pageUrl;
        open("/payment/pay/result?pay_type=google&product_id=vip_month&transparent=1");
        assertEquals(page, shadowOf(payment.webView).getLastLoadedUrl());
        assertEquals(View.GONE, payment.closeButton.getVisibility());

        payment.retryButton.performClick();
        assertTrue(shadowOf(payment.webView).getLastLoadedUrl().contains("product_id=vip_month"));
    }

    @Test
    public void hookedOrderIsPolledOnResume() throws Exception {
        signIn("p@example.com");
        show();
        String orderId = checkout();
        open("/sdk/pay/payment/" + orderId + "?hook=1");
        controller.pause().resume();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(paid.error);
        assertFalse(closed());

        server.markPaid(orderId);
        controller.pause().resume();
        await(() -> paid.complete != null);
        assertTrue(closed());
    }

    @Test
    public void backStepsBackExceptOnClientPage() throws Exception {
        signIn("p@example.com");
        show();
        shadowOf(payment.webView).pushEntryToHistory(payment.pageUrl);
        shadowOf(payment.webView).pushEntryToHistory(server.baseUrl() + "/web/pay-method");
        shadowOf(payment.webView).pushEntryToHistory(server.baseUrl() + "/web/pay-confirm");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        payment.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        payment.getDialog().dispatchKeyEvent(back);
        assertEquals(1, shadowOf(payment.webView).getGoBackInvocations());

        shadowOf(payment.webView).pushEntryToHistory(server.baseUrl() + "/web/client?step=2");
        payment.getDialog().dispatchKeyEvent(back);
        assertEquals(1, shadowOf(payment.webView).getGoBackInvocations());
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        signIn("p@example.com");
        String old = AuthManager.getUserInfo().getToken();
        AuthManager.getUserInfo().setExpireTime(System.currentTimeMillis() / 1000 - 60);
        show();
        String token = AuthManager.getUserInfo().getToken();
        assertNotEquals(old, token);
        assertTrue(shadowOf(payment.webView).getLastLoadedUrl().contains("token=" + token));
    }

    @Test
    public void noPlayerShowsUnauthorized() throws Exception {
        show();
        assertEquals(View.VISIBLE, payment.errorLayout.getVisibility());
        assertEquals("Unauthorized", payment.errorText.getText().toString());
    }

    @Test
    public void refusedRefreshesShowUnauthorizedAndRetryTriesAgain() throws Exception {
        AuthManager.getInstance().setUserId("nobody");
        show();
        await(() -> "Unauthorized".contentEquals(payment.errorText.getText()));
        settle();
        assertEquals("Unauthorized", payment.errorText.getText().toString());
        assertNull(shadowOf(payment.webView).getLastLoadedUrl());

        signIn("p@example.com");
        payment.retryButton.performClick();
        assertTrue(shadowOf(payment.webView).getLastLoadedUrl().contains("token=" + AuthManager.getUserInfo().getToken()));
    }
}
