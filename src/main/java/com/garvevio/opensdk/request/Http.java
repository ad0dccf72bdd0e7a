/*
 * Names the two HTTP methods a request can use.
 */
package com.garvevio.opensdk.request;

public class Http {
    public enum HttpMethod {
        GET, POST
    }
}
