/*
 * Callback for the payment dialog's three possible endings: completed, failed or cancelled.
 */
package com.garvevio.opensdk.common;

/**
 * Outcome of the payment dialog.
 */
public interface PaymentCallback {
    void onComplete(String order);

    void onError(String error);

    void onCancel();
}
