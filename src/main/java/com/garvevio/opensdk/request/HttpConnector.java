/*
 * Sends one HttpRequest over HttpURLConnection and turns the reply into an HttpResponse. execute
 * calls doRequest, which opens and configures the connection, writes a URL-encoded form body for
 * POST, and registers a disconnect on the request's finish hook. It then reads the status, body
 * and message. The connection stays open after execute returns, until HttpRequest.finish runs. The
 * two static setters change JVM-wide system properties.
 */
package com.garvevio.opensdk.request;

import com.garvevio.opensdk.core.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

public class HttpConnector {
    private boolean used;
    /**
     * Milliseconds, applied to both the connect and read timeouts; 0 means HttpURLConnection waits
     * indefinitely.
     */
    private int timeout;

    HttpConnector(int timeout) {
        this.timeout = timeout;
    }

    public static HttpConnector create(int timeout) {
        return new HttpConnector(timeout);
    }

    /**
     * Only stores the disconnect on the request; it runs when HttpRequest.finish is called, not
     * here.
     */
    private static void disconnectOnFinish(final HttpRequest request, final HttpURLConnection conn) {
        request.runCallback(() -> disconnect(conn));
    }

    /**
     * Specify whether HTTP keep-alive is enabled by default or not.
     *
     * @param enable Set it to false to disable keep-alive globally.
     */
    public static void setKeepAlive(final boolean enable) {
        // The property is process-wide, so it affects every HttpURLConnection in the app, not just
        // those made here.
        System.setProperty("http.keepAlive", String.valueOf(enable));
    }

    /**
     * Specify the maximum number of connections to the same destination.
     *
     * @param number The maximum number of connection.
     * @throws IllegalArgumentException Throw {@code IllegalArgumentException}
     *                                  if {@code number <= 0}
     */
    public static void setMaxConnections(final int number) {
        if (number <= 0) {
            throw new IllegalArgumentException("Max connections should be large than 0");
        }
        System.setProperty("http.maxConnections", String.valueOf(number));
    }

    private static void disconnect(HttpURLConnection conn) {
        conn.disconnect();
    }

    public final HttpResponse execute(HttpRequest request) throws IOException {
        if (!used) {
            used = true;
        }
        return doRequest(request);
    }

    /**
     * getResponseCode sends the request if it has not gone yet. Codes below 400 read the body
     * stream, 400 and above read the error stream. The body is null if there is none or reading
     * fails.
     */
    HttpResponse parseResponse(HttpURLConnection urlConn) throws IOException {
        HttpResponse response = new HttpResponse();
        int code = urlConn.getResponseCode();
        if (Logger.debug) {
            Logger.log("header = " + urlConn.getHeaderFields().toString());
        }
        response.setStatusCode(code);

        InputStream stream = (code < 400) ? urlConn.getInputStream() : urlConn.getErrorStream();
        String result = stream == null ? null : StreamUtils.readStream(stream);

        response.setBody(result);
        Logger.log("result = " + result);
        response.setMessage(urlConn.getResponseMessage());

        return response;
    }

    HttpResponse doRequest(HttpRequest request) throws IOException {
        HttpURLConnection httpConn = openConnection(request);
        disconnectOnFinish(request, httpConn);
        HttpResponse response = parseResponse(httpConn);

        return (response == null) ? new HttpResponse() : response;
    }

    HttpURLConnection openConnection(HttpRequest request) throws IOException {
        Logger.log("request url: " + request.getUrl());
        // A malformed URL throws here, before any header is set.
        HttpURLConnection httpConn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        httpConn.setRequestMethod(request.getMethod().toString());
        httpConn.setConnectTimeout(timeout);
        httpConn.setReadTimeout(this.timeout);
        httpConn.setDoInput(true);
        httpConn.setUseCaches(false);
        httpConn.setRequestProperty("Connection", "Keep-Alive");//维持长连接
        httpConn.setRequestProperty("Charset", "UTF-8");
        //增加请求头部
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            httpConn.setRequestProperty(entry.getKey(), String.valueOf(entry.getValue()));
            Logger.log(entry.getKey() + " = " + ("X-User-Token".equals(entry.getKey()) ? "***" : entry.getValue()));
        }
        //封装 POST 参数
        Map<String, Object> map = request.getParams() != null ? request.getParams() : Collections.emptyMap();
        // Compares the method's text, so HttpMethod.POST must render as POST for a body to be
        // written.
        if ("POST".equals(request.getMethod().toString())) {
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConn.setDoOutput(true);
            // Getting the output stream connects, so every request property has to be set before
            // this point.
            DataOutputStream os = new DataOutputStream(httpConn.getOutputStream());
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            // Null values are skipped and only values are URL-encoded, not keys; e.g. {a=1, b=x y}
            // becomes a=1&b=x+y in map order.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                String symbol = first ? "" : "&";
                sb.append(symbol + entry.getKey() + "=");
                sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                first = false;
            }
            Logger.log("para sb" + sb);
            // writeBytes keeps only the low byte of each char, which is enough for URLEncoder
            // output because it is ASCII.
            os.writeBytes(sb.toString());
            os.flush();
            os.close();

        }
        return httpConn;
    }
}
