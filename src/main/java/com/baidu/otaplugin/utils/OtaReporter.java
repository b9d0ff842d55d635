/*
 * Builds JSON report records for a product id and delivers them through one shared sender. Callers
 * create a ReportItem with newItem or newItemWithCallback, fill its data fields with put, and pass
 * it to reportItem, which serializes it together with common device fields. reportContent instead
 * forwards a JSON string that is already built. The sender either posts the content, AES-encrypted
 * with the key from KeyDecoder, on one background thread, or for one upgrade type sends an in-app
 * broadcast instead. When the URL is missing or the post fails, the content goes to
 * ReportCacheHelper.
 */
package com.baidu.otaplugin.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.otaplugin.constants.Constants;
import com.baidu.otaplugin.constants.NetworkState;
import com.baidu.otaplugin.impl.OtaAdviser;
import com.baidu.otaplugin.impl.OtaSdkImpl;
import com.baidu.otaplugin.infos.DeviceId;
import com.baidu.otaplugin.infos.OtaInfo;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报实体 - ReportItem
 */
public final class OtaReporter {
    private static final String TAG = "saturn_ota";

    /**
     * Created when the class initializes, so the key and URL are decoded once and every report
     * shares its single worker thread.
     */
    private static ReportSender sender = new ReportSender();

    /**
     * Returns null when cmdId lies outside 1000..2000 inclusive (for example 999 or 2001), so
     * callers must check before calling put. Items made here keep needCallback false, so no
     * broadcast follows their upload.
     */
    public static ReportItem newItem(int cmdId, String pid) {
        ReportItem item = null;
        if (cmdId >= 1000 && cmdId <= 2000) {
            item = new ReportItem(cmdId, pid);
        } else {
            OtaLogger.infoFormat(TAG, "cmdid is out of range:%d~%d", 1000, 2000);
        }
        return item;
    }

    /**
     * Uses the same range rule as newItem. With callback true, the sender sends a broadcast for
     * this cmdId after the report has been posted or saved.
     */
    public static ReportItem newItemWithCallback(boolean callback, int cmdId, String pid) {
        ReportItem item = null;
        if (cmdId >= 1000 && cmdId <= 2000) {
            item = new ReportItem(callback, cmdId, pid);
        } else {
            OtaLogger.infoFormat(TAG, "cmdid is out of range:%d~%d", 1000, 2000);
        }
        return item;
    }

    /**
     * 检查升级后的设备重启情况，可用作判断设备升级是否成功
     * @param pid 产品id
     * @param byUpdateFile 为true时要求当前版本高于旧版本
     */
    public static boolean checkUpgradeReboot(String pid, boolean byUpdateFile) {
        boolean result = false;
        // The stored value is a JSON object with state, taskid and oldver. PrefsCache.getString
        // returns "" for an absent key, which leads to the empty branch.
        String jsonStr = PrefsCache.getString(pid + Constants.UPGRADE_STATE);
        if (TextUtils.isEmpty(jsonStr)) {
            OtaLogger.infoFormat(TAG, "upgrade_reboot:state is null");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // A missing or mistyped field throws JSONException. It is caught, result stays
                // false, and the stored state is left in place.
                boolean state = jsonObject.getBoolean("state");
                String taskId = jsonObject.getString("taskid");
                String oldVer = jsonObject.getString("oldver");
                OtaInfo otaInfo = OtaAdviser.inst.getOtaInfo(pid);
                String newVer = otaInfo.getSystemVersion();
                OtaLogger.debugFormat(TAG, "upgrade_reboot:state=%s,taskId=%s,oldver=%s,curver=%s",
                        state + "", taskId, oldVer, newVer);
                if (state) {
                    boolean success = false;
                    // With byUpdateFile the current version must be strictly newer: 1.2.1 against
                    // 1.2.0 compares as 1 and passes, while equal versions fail. Otherwise equal
                    // versions also count as success.
                    if (byUpdateFile) {
                        success = VersionUtil.compareVersions(newVer, oldVer) > 0;
                    } else {
                        success = VersionUtil.compareVersions(newVer, oldVer) >= 0;
                    }
                    ReportItem item = newItemWithCallback(true, Constants.REPORT_UPGRADE_END, pid);
                    if (item != null) {
                        item.put("taskid", taskId);
                        item.put("oldver", oldVer);
                        item.put("newver", otaInfo.getVersion());
                        // "0" marks success and "1" failure; reportUpgradeFailure uses the same
                        // codes.
                        item.put("result", success ? "0" : "1");
                        reportItem(pid, item);
                    }
                    // 报完消除该状态，防止多次上报升级结果
                    PrefsCache.putString(pid + Constants.UPGRADE_STATE, "");
                    // True whenever a stored state with state=true was handled, whether or not the
                    // upgrade succeeded. It stays false when nothing was stored, state was false,
                    // or parsing failed.
                    result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sends an upgrade-end report with result "1" and the given reason, using the current system
     * version as oldver. Unlike checkUpgradeReboot, it leaves the stored upgrade state untouched.
     */
    public static void reportUpgradeFailure(String pid, String taskId, String reason) {
        OtaLogger.infoFormat(TAG, "pid=%s-upgrade fail:taskId=%s,reason=%s", pid, taskId, reason);
        ReportItem item = newItemWithCallback(true, Constants.REPORT_UPGRADE_END, pid);
        if (item != null) {
            OtaInfo otaInfo = OtaAdviser.inst.getOtaInfo(pid);
            item.put("taskid", taskId);
            item.put("result", "1");
            item.put("reason", reason);
            item.put("oldver", otaInfo.getSystemVersion());
            item.put("newver", otaInfo.getVersion());
            reportItem(pid, item);
        }
    }

    public static void reportItem(String pid, ReportItem item) {
        if (item == null) {
            OtaLogger.error(TAG, "report item is null");
        } else {
            // Serialization happens on the calling thread, so common fields such as unixtime
            // reflect the time of this call, not the time of the upload.
            String content = item.toString();
            OtaLogger.debugFormat(TAG, "report:pid=%s cmdid=%d", pid, item.cmdId);
            sender.dispatchReport(item.needCallback, pid, item.cmdId, content);
        }
    }

    /**
     * The content must be a JSON object with an integer cmdid; if parsing fails, the report is
     * dropped after the stack trace is printed. This path never broadcasts and skips the
     * upgrade-type check that dispatchReport makes.
     */
    public static void reportContent(String pid, String content) {
        if (TextUtils.isEmpty(content)) {
            OtaLogger.infoFormat(TAG, "report:pid=%s content is null", pid);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(content);
                int cmdId = jsonObject.getInt("cmdid");
                OtaLogger.debugFormat(TAG, "report:pid=%s cmdid=%d", pid, cmdId);
                sender.sendReport(pid, cmdId, content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects string fields for one report. toString emits them as the nested data object.
     */
    public static class ReportItem {
        private final Map<String, String> data = new HashMap<>();
        private final int cmdId;
        private final String productId;
        private boolean needCallback;

        ReportItem(int cmdId, String pid) {
            this.cmdId = cmdId;
            this.productId = pid;
        }

        ReportItem(boolean callback, int cmdId, String pid) {
            this.needCallback = callback;
            this.cmdId = cmdId;
            this.productId = pid;
        }

        /**
         * A null or empty field name is dropped with a warning, and a null value becomes "". A
         * value of 1024 or more characters is cut to its first 1023, so a 2000-character value
         * keeps 1023. Putting a repeated field replaces the earlier value.
         */
        public void put(String field, String value) {
            if (TextUtils.isEmpty(field)) {
                OtaLogger.warn(TAG, "field is null/empty");
            } else {
                if (value == null) {
                    value = "";
                }
                if (value.length() >= 1024) {    // 控制value长度
                    value = value.substring(0, 1023);
                }
                data.put(field, value);
            }
        }

        @Override
        public String toString() {
            // Top-level keys are softid, cmdid, the common fields and data. A JSONException is
            // only printed, so the returned string may lack the keys that were not yet added.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("softid", Constants.DEF_SOFT_ID);
                jsonObject.put("cmdid", cmdId);
                fillCommonFields(jsonObject);
                JSONObject dataObject = new JSONObject();
                Iterator<String> iterator = data.keySet().iterator();
                while (iterator.hasNext()) {
                    String field = iterator.next();
                    dataObject.put(field, data.get(field));
                }
                jsonObject.put("data", dataObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        private void fillCommonFields(JSONObject jsonObject) throws JSONException {
            if (jsonObject != null) {
                // The product must have an OtaInfo, because the result is used here without a null
                // check.
                OtaInfo otaInfo = OtaAdviser.inst.getOtaInfo(productId);

                jsonObject.put("productid", productId);
                jsonObject.put("deviceid", otaInfo.getDid());
                jsonObject.put("sdkver", OtaSdkImpl.getSdkVersion());
                jsonObject.put("osver", otaInfo.getSystemVersion());
                jsonObject.put("model", otaInfo.getModel());
                // nettype is "1" only on Wifi and "0" for every other network type.
                jsonObject.put("nettype", DeviceId.networkState.netType == NetworkState.NetType.Wifi ?
                        "1" : "0");
                jsonObject.put("unixtime", currentUnixTime());
                jsonObject.put("uniqueid", DeviceId.getUniqueId());
            }
        }

        private String currentUnixTime() {
            // Whole seconds since the epoch: 12345678 ms gives "12345".
            return String.valueOf(System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Holds the decoded key, the report URL and a single-thread executor, so uploads run one at a
     * time in the order they were submitted.
     */
    private static class ReportSender {
        private final ExecutorService executor;
        private byte[] key;
        private String url;

        ReportSender() {
            // If decoding throws, key or url stays null. An empty or null url sends every later
            // report straight to the cache.
            try {
                key = KeyDecoder.getKey();
                url = new String(Base64.decode(Constants.REPORT_URL, Base64.NO_WRAP), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Created outside the try block, so the executor exists even when decoding failed.
            executor = Executors.newSingleThreadExecutor();
        }

        /**
         * There are three paths. With no URL, the report is saved and, if requested, broadcast on
         * the caller's thread. For a product whose upgrade type equals DAISHUAPK_UPGRADE, with an
         * upgrade begin or end cmdId, only a broadcast is sent. Otherwise the report is posted on
         * the executor.
         */
        void dispatchReport(boolean callback, String pid, int cmdId, String content) {
            if (cmdId < 1000 || cmdId > 2000) {
                OtaLogger.infoFormat(TAG, "cmdid is out of range:%d~%d", 1000, 2000);
                return;
            }
            if (TextUtils.isEmpty(url)) {
                OtaLogger.warn(TAG, "report url is invalid");
                saveReport(pid, content);
                if (callback) {
                    broadcastWithoutPath(pid, cmdId);
                }
            } else {
                OtaInfo otaInfo = OtaAdviser.inst.getOtaInfo(pid);
                if (otaInfo != null && Constants.DAISHUAPK_UPGRADE.equals(otaInfo.getUpgradeType())
                        && (cmdId == Constants.REPORT_UPGRADE_BEGIN || cmdId == Constants.REPORT_UPGRADE_END)) {
                    // On this path the content is neither posted nor saved, and the callback flag
                    // is not consulted. The receiver gets only the pid, the cmdId and the update
                    // file path.
                    broadcastReport(pid, cmdId, PackageUtil.getUpdateFile(pid));
                } else {
                    // The broadcast follows the post attempt whether the post succeeded or was
                    // saved to the cache.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            postReport(pid, content);
                            if (callback) {
                                broadcastWithoutPath(pid, cmdId);
                            }
                        }
                    });
                }
            }
        }

        private void broadcastReport(String pid, int cmdId, String path) {
            Context context = OtaSdkImpl.getAppContext();
            Intent intent = new Intent();
            // setPackage limits delivery to receivers in this app's own package.
            intent.setPackage(context.getPackageName());
            intent.setAction("ota.report.broadcast.action");
            Bundle bundle = new Bundle();
            bundle.putInt("report_broadcast_bundle_cmdid", cmdId);
            bundle.putString("report_broadcast_bundle_pid", pid);
            // The path extra is added only when the path is non-empty, so broadcastWithoutPath
            // produces a bundle without that key.
            if (!TextUtils.isEmpty(path)) {
                bundle.putString("report_broadcast_bundle_path", path);
            }
            intent.putExtra("report_broadcast_bundle", bundle);
            try {
                context.sendBroadcast(intent);
            } catch (Exception e) {
                // If the first send throws, it is retried once with the flag from
                // getBeforeBootFlag. A second failure is only printed.
                try {
                    int flag = getBeforeBootFlag();
                    // setFlags replaces any flags already on the intent with this single value.
                    intent.setFlags(flag);
                    context.sendBroadcast(intent);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        /**
         * Reads the static Intent field by name through reflection. It throws if the field is
         * missing or its value is not an Integer; broadcastReport catches either case.
         */
        private static int getBeforeBootFlag() throws Exception {
            int value = 0;
            Field field = Intent.class.getDeclaredField("FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT");
            field.setAccessible(true);
            Object object = field.get(null);
            if (object.getClass() == Integer.class) {
                value = (Integer) object;
            } else {
                throw new Exception("not int");
            }
            return value;
        }

        private void broadcastWithoutPath(String pid, int cmdId) {
            broadcastReport(pid, cmdId, null);
        }

        /**
         * Works like the posting branch of dispatchReport, but never broadcasts and does not check
         * the upgrade type.
         */
        void sendReport(String pid, int cmdId, String content) {
            if (cmdId < 1000 || cmdId > 2000) {
                OtaLogger.infoFormat(TAG, "cmdid is out of range:%d~%d", 1000, 2000);
                return;
            }
            if (TextUtils.isEmpty(url)) {
                OtaLogger.warn(TAG, "report url is invalid");
                saveReport(pid, content);
            } else {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        postReport(pid, content);
                    }
                });
            }
        }

        private void postReport(String pid, String content) {
            boolean result = false;
            // The body is encrypted before the request starts; key is null if it could not be
            // decoded in the constructor.
            String body = AesUtil.encrypt(content, key);
            String realUrl = url;
            HttpRequest request = null;
            try {
                if (realUrl != null) {
                    // The URL becomes base?pid=P&ver=V&ch=C, with null values replaced by empty
                    // strings: pid p1, version 2.0 and channel c give base?pid=p1&ver=2.0&ch=c.
                    StringBuilder sb = new StringBuilder(realUrl);
                    sb.append("?");
                    if (pid == null) {
                        sb.append("pid=&");
                    } else {
                        sb.append("pid=").append(pid).append("&");
                    }
                    String sdkVersion = OtaSdkImpl.getSdkVersion();
                    if (sdkVersion == null) {
                        sdkVersion = "";
                    }
                    sb.append("ver=").append(sdkVersion).append("&");
                    String ch = null;
                    if (pid != null) {
                        OtaInfo otaInfo = OtaAdviser.inst.getOtaInfo(pid);
                        if (otaInfo != null) {
                            try {
                                // The channel comes from the OtaInfo delivery JSON. Any failure,
                                // including a missing channel key, yields "".
                                JSONObject jsonObj = new JSONObject(otaInfo.toDeliveryString());
                                ch = jsonObj.getString("channel");
                            } catch (Exception e) {
                                ch = "";
                            }
                        }
                    }
                    if (ch == null) {
                        ch = "";
                    }
                    sb.append("ch=").append(ch);
                    realUrl = sb.toString();
                }
                request = HttpRequest.open(URI.create(realUrl), "POST");
                request.setBody(body);
                request.execute(1);
                int code = request.getResponseCode();
                // The upload counts as successful only for HTTP 200 with errno 0 in the response
                // JSON. Any other code or errno, or any exception, leaves result false.
                if (code == 200) {
                    String msg = request.getResponseText();
                    JSONObject object = new JSONObject(msg);
                    int errno  = object.getInt("errno");
                    OtaLogger.debugFormat(TAG, "report code=%d, msg=%s", code, msg);
                    result = errno == 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (request != null) {
                    request.disconnect();
                }
            }
            // Failed uploads hand the unencrypted content to the cache.
            if (!result) {
                saveReport(pid, content);
            }
        }

        private void saveReport(String pid, String content) {
            ReportCacheHelper.saveReport(pid, content);
        }
    }
}
