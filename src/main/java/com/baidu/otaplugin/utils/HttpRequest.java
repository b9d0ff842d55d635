/*
 * Wraps one HttpURLConnection per instance. open creates the connection with a method, setBody
 * stores a UTF-8 body and enables output, and execute connects, writes the body, reads the
 * response in the chosen mode and records status and length. The response getters hold values only
 * after execute, and callers should call disconnect when finished.
 */
package com.baidu.otaplugin.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * http请求工具类
 */
public final class HttpRequest {
    /**
     * Timeouts in milliseconds, 45 s for reads and 10 s for connecting, applied in execute.
     */
    private int readTimeout = 45000;
    private int connectTimeout = 10000;
    private int responseCode = 0;
    private String responseText;
    private int contentLength = 0;
    private byte[] body;
    private final HttpURLConnection connection;
    private byte[] responseBytes;

    private InputStream responseStream;

    private HttpRequest(URI uri, String method) throws IOException {
        URL url = uri.toURL();
        // openConnection does not contact the server yet; that happens in execute.
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
    }

    public static HttpRequest open(URI uri, String method) throws IOException {
        return new HttpRequest(uri, method);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public InputStream getResponseStream() {
        return responseStream;
    }

    public void execute(int responseAs) throws IOException {
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // A static setting, so it changes redirect handling for every HttpURLConnection in the
        // process.
        HttpURLConnection.setFollowRedirects(true);
        connection.connect();

        // setBody must be called before execute, or no body is sent.
        if (body != null) {
            BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
            out.write(body);
            out.flush();
            out.close();
        }

        // responseAs: 1 读取为字符串, 2 读取为字节数组, 3 保留输入流
        if (responseAs == 2) {
            responseBytes = readBytes(connection.getInputStream());
        } else if (responseAs == 1) {
            // For an error status, getInputStream throws IOException, so execute exits before
            // responseCode is set and it stays 0.
            responseText = readString(connection.getInputStream());
        } else if (responseAs == 3) {
            responseStream = connection.getInputStream();
        }

        responseCode = connection.getResponseCode();
        contentLength = connection.getContentLength();
    }

    /**
     * Read errors are printed and swallowed, returning "" rather than throwing.
     */
    private static String readString(InputStream inputStream) {
        String result = "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            result = bos.toString("UTF-8");
            bos.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Unlike readString, I/O errors propagate out of execute.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }

        bos.close();
        inputStream.close();
        return bos.toByteArray();
    }

    public void setBody(String text) {
        try {
            // If text is null, the exception is caught and body stays null, so nothing is written.
            body = text.getBytes("UTF-8");
            if (!connection.getDoOutput()) {
                connection.setDoOutput(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
