/*
 * Describes one HTTP call: URL, method, headers and params, plus a finish hook that runs once. The
 * nested Builder assembles it. Builder.setUrl copies DeviceInfo.toBundle into the headers, and
 * Builder.setParams folds GET params into the URL, so builder call order matters: the URL and the
 * method must both be set before the params.
 */
package com.garvevio.opensdk.request;

import android.os.Bundle;

import com.garvevio.opensdk.core.AuthManager;
import com.garvevio.opensdk.core.CommonUtils;
import com.garvevio.opensdk.core.Logger;
import com.garvevio.opensdk.request.Http.HttpMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    private final Map<String, Object> params;
    private final Map<String, String> headers;
    private final HttpMethod method;
    private String url;
    /**
     * HttpConnector sets this to a disconnect of its connection.
     */
    private Runnable onFinish;

    protected HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = builder.headers;
        this.params = builder.params;
    }

    /**
     * Keeps the runnable until the response has been read; finish runs it once.
     */
    public void runCallback(Runnable runnable) {
        this.onFinish = runnable;
    }

    void finish() {
        if (onFinish != null) {
            onFinish.run();
            onFinish = null;
        }
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Changing the URL after build does not re-apply params or headers.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }
    public static class Builder {
        /**
         * The headers and params maps are handed to HttpRequest by reference, not copied.
         */
        protected Map<String, String> headers = new HashMap<>();
        protected HttpMethod method = HttpMethod.GET;
        protected String url;
        protected Map<String, Object> params;
        protected boolean flag;

        /**
         * Each call adds every bundle key again, overwriting earlier values, and calling toBundle
         * generates a new signature and time.
         */
        private void addBundleHeaders(){
            Bundle bundle = AuthManager.getDeviceInfo().toBundle();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    headers.put(key, CommonUtils.toSafeString(bundle.get(key)));
                }
            }
        }
        public Builder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            // Headers are captured here, so device or token changes made after setUrl are not
            // reflected in this request.
            addBundleHeaders();
            return this;
        }

        public Builder setParams(Map<String, Object> params) {
            this.params = params;
            // Only GET rewrites the URL; for other methods the params stay in the map for
            // HttpConnector to send as a body.
            if ("GET".equals(method.toString())) {
                if (params == null) {
                    return this;
                }
                Logger.log("url  = " + url);
                // With no URL set yet or an empty map, the params never reach the URL, so setUrl
                // has to come first.
                if (url == null || params.size() <= 0) {
                    return this;
                }
                // Joins an existing query with & or starts one with ?; if every value is null, the
                // URL ends with a bare separator.
                url = url + (url.contains("?") ? "&" : "?");

                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (entry.getValue() == null) {
                        continue;
                    }
                    String symbol = first ? "" : "&";
                    sb.append(symbol + entry.getKey() + "=");
                    try {
                        // URLEncoder turns a space into +, and keys are appended as they are; e.g.
                        // page=1, size=20 gives ?page=1&size=20 in HashMap order.
                        sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        sb.append(CommonUtils.toSafeString(entry.getValue()));
                    }
                    first = false;
                }
                url += sb.toString();
            }
            return this;

        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }

    }
}
