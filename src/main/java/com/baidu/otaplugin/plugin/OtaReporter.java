/*
 * Builds JSON reports and delivers them. Each one is AES-encrypted and POSTed over HTTP on one
 * background thread, and it falls back to ApkReportCacheUtil's cache when the decoded report URL
 * is empty or the post does not return 200. Callers get a ReportData from createReport, add fields
 * with putData and pass it to sendReport, while report sends a string that is already built.
 * Reports flagged for broadcast also send an in-package broadcast carrying the command id and
 * product id after they are posted or cached. One static ReportSender serves every call, so posts
 * run one at a time in the order they were queued.
 */
package com.baidu.otaplugin.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.baidu.otaplugin.constants.Constants;
import com.baidu.otaplugin.impl.OtaSdkImpl;
import com.baidu.otaplugin.infos.DeviceId;
import com.baidu.otaplugin.utils.AesUtil;
import com.baidu.otaplugin.utils.HttpRequest;
import com.baidu.otaplugin.utils.KeyDecoder;
import com.baidu.otaplugin.utils.OtaLogger;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 汇报
 *
 */
public final class OtaReporter {
    /**
     * Created when the class loads. Its constructor decodes the URL once, and nothing in this
     * class assigns url again, so the choice between posting and caching is fixed for the life of
     * the process.
     */
    private static ReportSender reportSender = new ReportSender();

    /**
     * 创建一个汇报
     *
     * @param cmdid 表示汇报类型
     */
    public static ReportData createReport(int cmdid) {
        // The broadcast flag defaults to false here, so only the two-argument overload can request
        // a broadcast.
        return new ReportData(cmdid);
    }

    public static ReportData createReport(boolean isBroadcast, int cmdid) {
        return new ReportData(isBroadcast, cmdid);
    }

    /**
     * A null report is ignored. The JSON is serialized now, on the caller's thread, so unixtime
     * reflects the call time and not the time the background post runs.
     */
    public static void sendReport(ReportData report) {
        if (report != null) {
            OtaLogger.debugFormat("saturn_ota", "plugin report:cmdid=%d", report.cmdId);
            String content = report.toString();
            // The product id passed along for the broadcast is always the fixed plugin product id,
            // whatever the report holds.
            reportSender.sendReport(report.broadcast, report.cmdId, Constants.PLUGIN_PRO_ID, content);
        }
    }

    /**
     * Sends a string as given, with no JSON wrapping and no broadcast, but through the same
     * encrypt, post and cache path.
     */
    public static void report(String data) {
        reportSender.send(data);
    }

    /**
     * 汇报发送者
     */
    private static class ReportSender {
        /**
         * Stays empty if decoding fails, which sends every report straight to the cache.
         */
        private String url = "";
        private final ExecutorService executor;

        ReportSender() {
            try {
                // Any decoding or charset exception is printed and leaves url empty, so the class
                // still loads.
                url = new String(Base64.decode(Constants.REPORT_URL,
                        Base64.NO_WRAP), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A single worker keeps posts sequential and keeps network I/O off the caller's
            // thread.
            executor = Executors.newSingleThreadExecutor();
        }

        void sendReport(final boolean broadcast, final int cmdId, final String pid, final String content) {
            // With no URL, the content is cached synchronously on the caller's thread, and the
            // broadcast is still sent.
            if (TextUtils.isEmpty(url)) {
                saveToCache(content);
                if (broadcast) {
                    broadcastReport(pid, cmdId);
                }
            } else {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        postReport(content);
                        // The broadcast follows the post whether or not the post succeeded.
                        if (broadcast) {
                            broadcastReport(pid, cmdId);
                        }

                    }
                });
            }
        }

        /**
         * The intent is limited to this app's package by setPackage, and both values travel inside
         * a nested Bundle under one extra key. This needs OtaSdkImpl to already hold an
         * application context.
         */
        private void broadcastReport(String pid, int cmdId) {
            Context context = OtaSdkImpl.getAppContext();
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction("ota.report.broadcast.action");
            Bundle bundle = new Bundle();
            bundle.putInt("report_broadcast_bundle_cmdid", cmdId);
            bundle.putString("report_broadcast_bundle_pid", pid);
            intent.putExtra("report_broadcast_bundle", bundle);
            context.sendBroadcast(intent);
        }

        void send(final String content) {
            if (TextUtils.isEmpty(url)) {
                saveToCache(content);
            } else {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        postReport(content);
                    }
                });
            }
        }

        /**
         * Success means exactly status 200. Any exception, including the IOException
         * HttpURLConnection throws when reading an error response, leaves success false and caches
         * the report. If AesUtil returns "" (empty content or null key), an empty body is posted.
         */
        private void postReport(String content) {
            boolean success = false;
            String reqBody = AesUtil.encrypt(content, KeyDecoder.getKey());
            HttpRequest request = null;
            try {
                request = HttpRequest.open(URI.create(url), "POST");
                request.setBody(reqBody);
                // Mode 1 reads the response body into a string. It must be drained before the
                // status is read, but the text is not used here.
                final int RESPONSE_AS_STRING = 1;
                request.execute(RESPONSE_AS_STRING);
                int code = request.getResponseCode();
                Log.d("saturn_ota", "plugin report code=" + code);
                success = (code == 200);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Disconnect runs in finally, so the connection is released even when execute
                // throws.
                if (request != null) {
                    request.disconnect();
                }
            }

            // The plain JSON is cached, not the encrypted reqBody.
            if (!success) {
                saveToCache(content);
            }
        }

        private void saveToCache(String content) {
            ApkReportCacheUtil.inst.saveCache(content);
        }
    }

    /**
     * 汇报
     */
    public static class ReportData {
        private final int cmdId;
        private boolean broadcast;

        /**
         * A HashMap, so the key order inside the "data" object is not fixed.
         */
        private final Map<String, String> params = new HashMap<String, String>();

        ReportData(int cmdId) {
            this.cmdId = cmdId;
        }

        ReportData(boolean broadcast, int cmdId) {
            this.cmdId = cmdId;
            this.broadcast = broadcast;
        }

        /**
         * 在上报内容里添加一个数据
         *
         * @param value 如果字符串长度不小于1024，会做截断处理
         */
        public void putData(String key, String value) {
            // A null or empty key is ignored, a null value becomes "", and a repeated key replaces
            // the earlier value.
            if (!TextUtils.isEmpty(key)) {
                if (value == null) {
                    value = "";
                }
                // A 2000-character value keeps its first 1023 characters, a 1024-character value
                // becomes 1023, and a 1023-character value is kept whole.
                if (value.length() >= 1024) {
                    value = value.substring(0, 1023);
                }
                params.put(key, value);
            }
        }

        @Override
        public String toString() {
            JSONObject jsonObject = new JSONObject();
            // On a JSONException the object built so far is still returned, so the output may lack
            // later fields.
            try {
                jsonObject.put("softid", Constants.PLUGIN_SOFT_ID);
                jsonObject.put("cmdid", cmdId);
                addCommonFields(jsonObject);

                JSONObject paramObject = new JSONObject();
                for (String key : params.keySet()) {
                    paramObject.put(key, params.get(key));
                }

                jsonObject.put("data", paramObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        private void addCommonFields(JSONObject jsonObject) throws JSONException {
            if (jsonObject != null) {
                jsonObject.put("productid", Constants.PLUGIN_PRO_ID);
                jsonObject.put("deviceid", Constants.PLUGIN_DEV_ID);
                // These three fields are always sent empty, and nettype is always "1", whatever
                // the real network is.
                jsonObject.put("sdkver", "");
                jsonObject.put("osver", "");
                jsonObject.put("model", "");
                jsonObject.put("nettype", "1");
                jsonObject.put("unixtime", unixTime());
                jsonObject.put("uniqueid", DeviceId.getUniqueId());
            }
        }

        private String unixTime() {
            // Integer division by 1000 truncates: 5999 ms gives "5".
            return String.valueOf(System.currentTimeMillis() / 1000);
        }

    }

}
