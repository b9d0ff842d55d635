package com.baidu.otaplugin.plugin;

import android.util.Log;

import com.baidu.otaplugin.utils.HttpRequest;

import java.io.BufferedInputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;

/**
 * http request util for saturn ota plugin
 */
public final class ApkDownloader {

    /**
     * ret is "" on success, otherwise the HTTP status code or exception text. time is elapsed
     * milliseconds.
     */
    interface DownloadCallback {
        void onResult(String ret, long time);
    }

    /**
     * The callback runs on the new download thread, not the caller's thread.
     */
    public static void download(final String url, final String path,
                                    final DownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long begin = System.currentTimeMillis();
                String err = downloadFile(url, path);
                long during = System.currentTimeMillis() - begin;
                callback.onResult(err, during);
            }
        }).start();
    }

    private static String downloadFile(String uri, String destPath) {
        String ret = "";
        uri = encodeUrl(uri);
        if (uri == null) {
            return "error url format";
        }
        HttpRequest request = null;
        try {
            request = HttpRequest.open(URI.create(uri), "GET");
            request.execute(3);
            int code = request.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                // Writes from offset 0 without truncating, so bytes past the new length of an
                // existing longer file would remain. downloadPlugin deletes any existing file
                // first. Both streams are closed on an error too.
                try (BufferedInputStream inputStream = new BufferedInputStream(
                        request.getResponseStream());
                     RandomAccessFile outputStream = new RandomAccessFile(destPath, "rw")) {
                    outputStream.seek(0L);

                    int readLen;
                    while ((readLen = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, readLen);
                    }
                }
                Log.d("saturn_ota", "plugin apk download success");
            } else {
                // A non-200 status is returned as its number, for example "404".
                ret = "" + code;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = e.toString();
        } finally {
            if (null != request) {
                request.disconnect();
            }
        }
        return ret;
    }

    // Returns null when the url cannot be encoded.
    private static String encodeUrl(String url) {
        try {
            // ':', '/', the query separators and, last, '%' are turned back, so the address and
            // its escapes survive.
            url = URLEncoder.encode(url, "utf-8");
            url = url.replace("%3A", ":");
            url = url.replace("%2F", "/");
            url = url.replace("%3F", "?").replace("%26", "&").replace("%3D", "=");
            url = url.replace("%25", "%");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return url;
    }
}
