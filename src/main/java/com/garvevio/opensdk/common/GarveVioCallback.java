/*
 * Callback pair through which every SDK server call returns its outcome to the caller.
 */
package com.garvevio.opensdk.common;

/**
 * Answer of an SDK call: the server's JSON on success, a {"code","message"} JSON on error.
 */
public interface GarveVioCallback {
    void onSuccess(String result);

    void onError(String error);
}
