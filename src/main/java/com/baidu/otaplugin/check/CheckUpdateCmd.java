/*
 * Runs an update check for one pid. onExecute first sends launch and daily-active reports. It then
 * answers from the stored otaInfo if a suitable higher-type command for this pid is running.
 * Otherwise it builds a query URL from a Base64-stored base address, POSTs an AES-encrypted JSON
 * body, then decrypts the reply and parses it into the shared otaInfo. Results reach the listener
 * through notifyResult, which finishes the task first and reports successes.
 */
package com.baidu.otaplugin.check;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.baidu.commonlib.interfaces.ICheckUpdateListener;
import com.baidu.otaplugin.constants.Constants;
import com.baidu.otaplugin.impl.OtaAgentHelper;
import com.baidu.otaplugin.impl.OtaSdkImpl;
import com.baidu.otaplugin.infos.OtaInfo;
import com.baidu.otaplugin.utils.AesUtil;
import com.baidu.otaplugin.utils.HttpRequest;
import com.baidu.otaplugin.utils.OtaLogger;
import com.baidu.otaplugin.utils.OtaReporter;
import com.baidu.otaplugin.utils.ReportCacheHelper;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateCmd extends OtaTask {

    private final ICheckUpdateListener listener;

    public CheckUpdateCmd(String pid, ICheckUpdateListener l) {
        super(pid);
        this.listener = l;
    }

    @Override
    protected int getTaskType() {
        return 10;
    }

    protected boolean hasCachedResult() {
        // Only the first running same-pid command with a higher type is checked; for type 10, a
        // running type 20 gives true, while a type 50 found first gives false.
        OtaTask task = CmdExecutor.findCmd(pid, getTaskType(), 1);
        return task != null && task.getTaskType() <= 40;
    }

    @Override
    protected void onExecute() {
        int requestCode = 0;
        HttpRequest r = null;
        Log.d("saturn_ota", "day report start");
        // These reports run before the cache check, so they are sent on every execution, cached or
        // not.
        OtaAgentHelper.inst.reportLaunch(pid);
        OtaAgentHelper.inst.reportDAU(pid);
        Log.d("saturn_ota", "day report finish");
        if (hasCachedResult()) {
            OtaLogger.warnFormat("saturn_ota", "return old info,pid=%s,cmd=%d", pid, getTaskType());
            // Answers from the values already held in otaInfo without any network request.
            listener.onSuccess(otaInfo.getVersion(), otaInfo.getInfo());
            finishTask();
            return;
        }
        String errorMsg = "";
        String url;
        try {
            // A malformed Base64 string or encoding error falls into the catch below and fails the
            // check as an invalid URL.
            url = new String(Base64.decode(Constants.CHECK_UPDATE_URL, Base64.NO_WRAP), "UTF-8");
            StringBuilder sb = new StringBuilder(url);
            sb.append("?");
            // A null pid, version or channel becomes an empty value rather than the text null, so
            // the query always has the shape ?pid=X&ver=Y&ch=Z.
            sb.append("pid=" + (pid == null ? "" : pid) + '&');
            String ver = OtaSdkImpl.getSdkVersion();
            sb.append("ver=" + (ver == null ? "" : ver) + '&');
            String channel = null;
            // The channel comes from the delivery JSON; if that parse fails, it stays empty, and
            // only a null otaInfo leaves it null.
            if (otaInfo != null) {
                String delivery = otaInfo.toDeliveryString();
                channel = "";
                try {
                    channel = new JSONObject(delivery).getString("channel");
                } catch (Exception ignored) {
                }
            }
            sb.append("ch=" + (channel == null ? "" : channel));
            url = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "url is invalid";
            notifyResult(1, errorMsg);
            return;
        }
        otaInfo.reset();
        try {
            r = HttpRequest.open(URI.create(url), "POST");
            r.setBody(buildRequestBody());
            r.execute(2);
            int code = r.getResponseCode();
            // requestCode becomes 1 once a 200 reply has been parsed, even when parseResponse
            // already reported a failure itself, which keeps that failure from being reported a
            // second time below.
            if (code == 200) {
                parseResponse(r.getResponseBytes());
                ReportCacheHelper.flushReportCache(pid);
                requestCode = 1;
            } else {
                errorMsg = "response code:" + code;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message, which may be null, becomes the failure text.
            errorMsg = e.getMessage();
        } finally {
            if (r != null) {
                r.disconnect();
            }
        }
        // Covers a non-200 code and any exception from the request or from parseResponse, such as
        // a required reply field that is missing.
        if (requestCode == 0) {
            notifyResult(1, errorMsg);
        }
    }

    private String buildRequestBody() {
        JSONObject r = new JSONObject();
        try {
            r.put("did", otaInfo.getDid());
            r.put("chs", "ota");
            r.put("sdkver", OtaSdkImpl.getSdkVersion());
            // Types other than 60 add mchk=1; reportResult treats type 60 as the automatic check.
            if (getTaskType() != 60) {
                r.put("mchk", "1");
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ver", otaInfo.getSystemVersion());
            r.put("ota", jsonObject);
            JSONObject meta = new JSONObject();
            otaInfo.fillJson(meta);
            r.put("metadata", meta);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The plain JSON is encrypted by AesUtil with otaInfo.getData() and wrapped with pt=1 and
        // the numeric pid; a non-numeric pid makes parseInt throw, so data is left out and only pt
        // is sent.
        String plainText = r.toString();
        JSONObject encryptParams = new JSONObject();
        try {
            encryptParams.put("pt", 1);
            encryptParams.put("pid", Integer.parseInt(pid));
            encryptParams.put("data", AesUtil.encrypt(plainText, otaInfo.getData()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptParams.toString();
    }

    /**
     * Result 1 means failure and 0 means success; the task is finished before the listener is
     * called, and only success goes on to reportResult.
     */
    private void notifyResult(int result, String info) {
        finishTask();
        if (result == 1) {
            OtaLogger.debugFormat("saturn_ota", "pid=%s-checkUpdate fail:%s", pid, info);
            listener.onFail(info);
        } else if (result == 0) {
            listener.onSuccess(otaInfo.getVersion(), info);
            reportResult(0, otaInfo.getTaskId(), "");
        }
    }

    private void parseResponse(byte[] body) throws JSONException {
        // The reply is decrypted with the same otaInfo data that encrypted the request body.
        String response = AesUtil.decrypt(body, otaInfo.getData());
        if (TextUtils.isEmpty(response)) {
            notifyResult(1, "no response");
            return;
        }
        JSONObject r = new JSONObject(response);
        // getInt, getString and getJSONObject throw JSONException for a missing field, which
        // propagates to onExecute and fails the check there.
        if (r.getInt("errno") != 0) {
            notifyResult(1, r.getString("msg"));
            return;
        }
        JSONObject data = r.getJSONObject("data");
        if (data == null) {
            notifyResult(1, "http response null");
            return;
        }
        String version = data.getString("version");
        String sha1 = data.getString("sha1");
        String info = data.getString("info");
        String url = data.getString("url");
        String taskId = data.getString("taskid");
        // The server may send the literal text null for url or taskid, which is treated like an
        // empty value.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(taskId) || url.compareTo("null") == 0 || taskId.compareTo("null") == 0) {
            notifyResult(1, "invalid task");
            return;
        }
        // filesize is optional and defaults to 0, while battery, wifi, forceupgrade and
        // scheduleupgrade are required.
        int size = data.optInt("filesize");
        int battery = data.getInt("battery");
        boolean wifi = data.getBoolean("wifi");
        boolean force = data.getBoolean("forceupgrade");
        boolean schedule = data.getBoolean("scheduleupgrade");
        // The stores begin only after all the required fields above were read, so a missing one
        // throws before otaInfo changes; the timescope fields read later can still throw after
        // these stores.
        otaInfo.setUrl(url);
        otaInfo.setSha1(sha1);
        otaInfo.setVersion(version);
        otaInfo.setInfo(info);
        otaInfo.putInt(OtaInfo.KeyType.BATTERY_MIN, battery);
        otaInfo.putBoolean(OtaInfo.KeyType.FORCE_UPGRADE, force);
        otaInfo.putBoolean(OtaInfo.KeyType.WIFI_UPGRADE, wifi);
        otaInfo.putBoolean(OtaInfo.KeyType.SCHEDULE_UPGRADE, schedule);
        otaInfo.setTaskId(taskId);
        otaInfo.setFileSize(size);
        OtaLogger.debugFormat("saturn_ota", "schedule:%s", schedule + "");
        // The time window fields are required only when scheduleupgrade is true.
        if (schedule) {
            String begin = data.getString("timescope_start");
            String end = data.getString("timescope_end");
            otaInfo.putString(OtaInfo.KeyType.TIME_BEGIN, begin);
            otaInfo.putString(OtaInfo.KeyType.TIME_END, end);
            OtaLogger.debugFormat("saturn_ota", "timescope:%s-%s", begin, end);
        }
        if (force) {
            // -1 is stored first and kept when silence_option is absent or is not an integer.
            otaInfo.putInt(OtaInfo.KeyType.SILENCE_OPTION, -1);
            if (data.has("silence_option")) {
                String so = data.getString("silence_option");
                try {
                    otaInfo.putInt(OtaInfo.KeyType.SILENCE_OPTION, Integer.parseInt(so));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                OtaLogger.warn("saturn_ota", "no silence_option field");
            }
        }
        // In upgrade type "3" the listener receives a JSON object built from the stored fields
        // instead of the raw info.
        if (Constants.DAISHUAPK_UPGRADE.equals(otaInfo.getUpgradeType())) {
            JSONObject json = new JSONObject();
            json.put("version", otaInfo.getVersion());
            json.put("sha1", otaInfo.getSha1());
            json.put("info", otaInfo.getInfo());
            info = json.toString();
        }
        notifyResult(0, info);
    }

    private void reportResult(int stateCode, String taskId, String err) {
        OtaLogger.debugFormat(
                "saturn_ota", "pid=%s-checkUpdate:type=%s, taskId=%s, code=%d",
                pid, getTaskType() == 60 ? "auto" : "manual", taskId, stateCode);
        OtaReporter.ReportItem item = OtaReporter.newItemWithCallback(true, Constants.REPORT_CHECK_UPDATE, pid);
        // When newItemWithCallback gives null, nothing is reported.
        if (item != null) {
            item.put("result", "" + stateCode);
            item.put("checktype", getTaskType() == 60 ? "0" : "1");
            item.put("taskid", taskId);
            item.put("delivery", otaInfo.toDeliveryString());
            if (!TextUtils.isEmpty(err)) {
                item.put("reason", err);
            }
            OtaReporter.reportItem(pid, item);
        }
    }
}
