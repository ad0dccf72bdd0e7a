/*
 * Runs an HttpRequest on a shared cached thread pool and reduces the HttpResponse to one success
 * flag and one string. That result is then posted to the main looper. Callbacks therefore always
 * run on the main thread, never on the worker that did the network call.
 */
package com.garvevio.opensdk.request;

import android.os.Handler;
import android.os.Looper;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.core.Logger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends one HttpRequest off the main thread and answers its callback on the main thread.
 */
public class ApiRequest {
    private static final int TIMEOUT = 15000;
    /**
     * A cached pool gives each concurrent request its own worker and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final HttpRequest request;

    public ApiRequest(HttpRequest request) {
        this.request = request;
    }

    /**
     * onSuccess gets the body of a 2xx answer. onError gets the server's {"code","message"} JSON,
     * or a ResponseThrowable's JSON when there is none or the connection fails.
     */
    public void execute(final GarveVioCallback callback) {
        executor.execute(() -> {
            boolean success = false;
            String result;
            try {
                HttpResponse response = HttpConnector.create(TIMEOUT).execute(request);
                int code = response.getStatusCode();
                // Only 2xx counts as success; every other status goes to onError.
                success = code >= 200 && code < 300;
                result = response.getBody();
                // When a failing body carries no server code, it is replaced by the status code
                // and message; a null body reads as "null" here. For example, a 503 with no body
                // reaches onError with code 503.
                if (!success && new ResponseThrowable(String.valueOf(result)).code == 0) {
                    result = new ResponseThrowable(code, response.getMessage()).toString();
                }
            } catch (IOException e) {
                Logger.e("request failed: " + e);
                // Connection failures become code -1. String.valueOf keeps a null exception
                // message from breaking the JSON.
                result = new ResponseThrowable(-1, String.valueOf(e.getMessage())).toString();
            } finally {
                // finish runs whether the call succeeded or threw.
                request.finish();
            }
            // These copies exist because the posted lambda can only capture effectively final
            // locals.
            final boolean ok = success;
            final String answer = result;
            mainHandler.post(() -> {
                if (ok) {
                    callback.onSuccess(answer);
                } else {
                    callback.onError(answer);
                }
            });
        });
    }
}
