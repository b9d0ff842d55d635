/*
 * Wraps one HttpURLConnection exchange as a small builder. The factory methods fix the URL and
 * method, the setters and addHeader record values, and connect applies them, sends the request and
 * caches the status, length and body stream. The getters return 0 or null until connect has run,
 * and disconnect closes the stream and the connection.
 */
package com.baidu.downloadlib.task;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Http的各种参数设置，以及Http连接的封装
 *
 */
public final class HttpRequest {

    private final Map<String, String> headers = new HashMap<>();

    private final String url;

    private final String method;

    private InputStream stream;

    private HttpURLConnection connection;

    private int responseCode;

    /**
     * -1 from HttpURLConnection when the response gives no length, which DownloadJob treats as
     * unknown size.
     */
    private int contentLength;

    /**
     * 0 until set, which HttpURLConnection takes as no timeout.
     */
    private int connectTimeout;

    private int readTimeout;

    private HttpRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(url, "GET");
    }

    public static HttpRequest request(String url, String method) {
        return new HttpRequest(url, method);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getContentLength() {
        return contentLength;
    }

    public InputStream getStream() {
        return stream;
    }

    public void disconnect() {
        if (stream != null)
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        if (connection != null)
            connection.disconnect();
    }

    public HttpRequest setConnectTimeout(int timeout) {
        connectTimeout = timeout;
        return this;
    }

    public HttpRequest setReadTimeout(int timeout) {
        readTimeout = timeout;
        return this;
    }

    public HttpRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public void connect() throws IOException {
        // URI.create throws IllegalArgumentException for characters such as raw spaces, which the
        // URL encoding in DownloadTaskImpl removes.
        URI uri = URI.create(url);
        URL url = uri.toURL();
        connection = (HttpURLConnection) url.openConnection();

        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod(method);
        // This is a static setting: it turns on redirect following for every HttpURLConnection in
        // the process, not only this one.
        HttpURLConnection.setFollowRedirects(true);

        for (String name : headers.keySet())
            connection.addRequestProperty(name, headers.get(name));

        connection.connect();

        responseCode = connection.getResponseCode();
        contentLength = connection.getContentLength();
        // getInputStream throws an IOException for statuses of 400 and up, so connect fails for
        // those.
        stream = connection.getInputStream();
    }
}
