/*
 * Plain holder that HttpConnector fills and ApiRequest reads once per request.
 */
package com.garvevio.opensdk.request;

/**
 * One HTTP answer as HttpConnector reads it.
 */
public class HttpResponse {
    private int statusCode;
    private String body;
    /**
     * Status text. ApiRequest uses it as the error message when a failing body has no code of its
     * own.
     */
    private String message;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
