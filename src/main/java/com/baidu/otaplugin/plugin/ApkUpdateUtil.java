/*
 * Checks a server for a newer plugin APK. checkUpdate posts an AES-encrypted request with this
 * app's version and each product's pid, did and system version. parseResponse decrypts the reply
 * and fills the task fields that downloadPlugin uses. The download runs on a background thread. On
 * success ApkVerifyUtil checks the file, the task id and new version go to PrefsCache, and the
 * current version's APK is deleted.
 */
package com.baidu.otaplugin.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.otaplugin.constants.Constants;
import com.baidu.otaplugin.impl.OtaAdviser;
import com.baidu.otaplugin.impl.OtaSdkImpl;
import com.baidu.otaplugin.infos.OtaInfo;
import com.baidu.otaplugin.utils.DigestUtil;
import com.baidu.otaplugin.utils.AesUtil;
import com.baidu.otaplugin.utils.HttpRequest;
import com.baidu.otaplugin.utils.KeyDecoder;
import com.baidu.otaplugin.utils.OtaLogger;
import com.baidu.otaplugin.utils.PrefsCache;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * http request util for saturn ota plugin
 */
public class ApkUpdateUtil {
  private String checkUrl;
  private File pluginDir;
  /**
   * Filled by parseResponse and read by downloadPlugin and by its callback on the download thread.
   */
  private String sha1;
  private String newVersion;
  private String currentVersion;
  private String taskId;
  private String downloadUrl;
  /**
   * Set true in the constructor and not changed here, so the current version's APK is removed
   * after every verified download.
   */
  private boolean deleteOld;
  /**
   * Held weakly. If the context is collected before the download ends, verifyApk receives null.
   */
  private WeakReference<Context> contextRef;

  public ApkUpdateUtil(Context context) {
    contextRef = new WeakReference<>(context);
    // A failure here leaves checkUrl or currentVersion null but construction goes on. A null
    // checkUrl makes URI.create throw inside checkUpdate, which then returns "check fail".
    try {
      checkUrl = new String(Base64.decode(Constants.CHECK_UPDATE_URL, Base64.NO_WRAP), "UTF-8");
      currentVersion = context.getPackageManager()
              .getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      e.printStackTrace();
    }
    pluginDir = new File(context.getApplicationInfo().dataDir + "/Plugin/com.baidu.otaplugin");
    if (!pluginDir.exists()) {
      pluginDir.mkdirs();
    }
    deleteOld = true;
  }

  /**
   * Only an empty parseResponse result starts a download and returns "". Any other outcome is
   * logged and returns "check fail".
   */
  public String checkUpdate() {
    OtaLogger.debugFormat("saturn_ota", "plugin checkUpdate:%s", currentVersion);
    String ret = null;
    HttpRequest request = null;
    try {
      request = HttpRequest.open(URI.create(checkUrl), "POST");
      request.setBody(buildRequest(KeyDecoder.getDecodedKey()));
      request.execute(2);
      int code = request.getResponseCode();
      OtaLogger.debugFormat("saturn_ota", "plugin response:%d", code);
      if (code == HttpURLConnection.HTTP_OK) {
        ret = parseResponse(request.getResponseBytes(), KeyDecoder.getDecodedKey());
      } else {
        ret = "code " + code;
      }
    } catch (Exception e) {
      e.printStackTrace();
      ret = e.toString();
    } finally {
      if (null != request) {
        request.disconnect();
      }
    }
    if(TextUtils.isEmpty(ret)) {
      downloadPlugin();
      return "";
    }
    OtaLogger.warnFormat("saturn_ota", "plugin:%s", ret);
    return "check fail";
  }

  /**
   * If the new version's file exists with a matching sha1 (case ignored), nothing is downloaded or
   * reported. A mismatching file is deleted and fetched again. For newVersion "1.2" the name is
   * "plugin(1.2).apk".
   */
  private void downloadPlugin() {
    OtaLogger.debug("saturn_ota", "begin download plugin");
    File destFile = new File(pluginDir, apkFileName(newVersion));
    if (destFile.exists()) {
      String newSha1 = DigestUtil.fileSha1(destFile);
      if (sha1.compareToIgnoreCase(newSha1) == 0) {
        OtaLogger.warn("saturn_ota", "plugin existed");
        return;
      } else {
        destFile.delete();
      }
    }
    reportStart(taskId, newVersion, "");
    final String path = destFile.getPath();
    ApkDownloader.download(downloadUrl, path, new ApkDownloader.DownloadCallback() {
      @Override
      public void onResult(String ret, long time) {
        // A download error skips verification, and a failed verify deletes the file. Either error
        // text is reported as the reason, and an empty one as success.
        if (TextUtils.isEmpty(ret)) {
          ret = ApkVerifyUtil.inst.verifyApk(contextRef.get(), sha1, path);
          if (TextUtils.isEmpty(ret)) {
            PrefsCache.putString(Constants.PLUGIN_TASK_ID, taskId);
            PrefsCache.putString(Constants.PLUGIN_NEW_VERSION, newVersion);
            OtaLogger.debug("saturn_ota", "plugin verify success");
            if (deleteOld) {
              File extFile = new File(pluginDir, apkFileName(currentVersion));
              boolean b = extFile.delete();
              OtaLogger.warnFormat("saturn_ota", "delExtFile %s %s:", extFile.getName(), ""+b);
            }
          } else {
            OtaLogger.debugFormat("saturn_ota", "plugin verify fail,reason:%s", ret);
            new File(path).delete();
          }
        }
        reportResult(taskId, time, ret);
      }
    });
  }

  private String apkFileName(String version) {
    return String.format("plugin(%s).apk", version);
  }

  /**
   * The products loop puts one entry at the same index in each of the three arrays. getOtaInfo
   * must return non-null for every listed pid. The inner JSON is encrypted with key and sent as
   * "data" beside the plain "pt" and "pid".
   */
  private String buildRequest(byte[] key) {
    JSONObject reqJson = new JSONObject();
    try {
      reqJson.put("did", Constants.PLUGIN_DEV_ID);
      reqJson.put("chs", "ota");
      reqJson.put("sdkver", OtaSdkImpl.getSdkVersion());
      JSONObject jsonOta = new JSONObject();
      jsonOta.put("ver", currentVersion);
      JSONArray pvers = new JSONArray();
      JSONArray pdids = new JSONArray();
      JSONArray pids = new JSONArray();
      for(String pid: OtaAdviser.inst.getProductList()) {
        OtaInfo info = OtaAdviser.inst.getOtaInfo(pid);
        pids.put(pid);
        pdids.put(info.getDid());
        pvers.put(info.getSystemVersion());
      }
      jsonOta.put("p_ver", pvers);
      jsonOta.put("p_pid", pids);
      jsonOta.put("p_did", pdids);
      reqJson.put("ota", jsonOta);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String dataStr = reqJson.toString();
    JSONObject requestJson = new JSONObject();
    try {
      requestJson.put("pt", 1);
      requestJson.put("pid", Constants.PLUGIN_PRO_ID);
      dataStr = AesUtil.encrypt(dataStr, key);
      requestJson.put("data", dataStr);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return requestJson.toString();
  }

  /**
   * An empty decryption reads as "no update". A missing key throws JSONException, which
   * checkUpdate records as a failure.
   */
  private String parseResponse(byte[] body, byte[] key) throws JSONException {
    String json = AesUtil.decrypt(body, key);
    if (TextUtils.isEmpty(json)) {
      return "no update";
    }
    JSONObject rootObj = new JSONObject(json);
    if (rootObj.getInt("errno") != 0) {
      // An empty msg still has to read as a failure, so the errno stands in for it.
      String msg = rootObj.getString("msg");
      return TextUtils.isEmpty(msg) ? "errno " + rootObj.getInt("errno") : msg;
    }
    JSONObject data = rootObj.getJSONObject("data");
    if (null == data) {
      return "http response null";
    }
    sha1 = data.getString("sha1");
    downloadUrl = data.getString("url");
    taskId = data.getString("taskid");
    String info = data.getString("info");
    newVersion = data.getString("version");
    OtaLogger.debugFormat("saturn_ota", "plugin response:ver=%s,info=%s", newVersion, info);
    // version is not checked here, so an empty one still passes.
    if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(sha1) ||
            TextUtils.isEmpty(taskId) || downloadUrl.compareTo("null") == 0 ||
            taskId.compareTo("null") == 0) {
      return "invalid task";
    }
    return "";
  }

  /**
   * Called only with "" here, so the start report always carries result "0".
   */
  private void reportStart(String taskId, String newVer, String reason) {
    OtaReporter.ReportData report = OtaReporter.createReport(2001);
    report.putData("taskid", taskId);
    report.putData("curver", currentVersion);
    report.putData("newver", newVer);
    if (TextUtils.isEmpty(reason)) {
      report.putData("result", "0");
    } else {
      report.putData("result", "1");
      report.putData("reason", reason);
    }
    OtaReporter.sendReport(report);
  }

  /**
   * time is the download duration in milliseconds, measured around downloadFile.
   */
  private void reportResult(String taskId, long time, String reason) {
    OtaReporter.ReportData report = OtaReporter.createReport(true, 2002);
    report.putData("taskid", taskId);
    report.putData("time", "" + time);
    if (TextUtils.isEmpty(reason)) {
      report.putData("result", "0");
    } else {
      report.putData("result", "1");
      report.putData("reason", reason);
      OtaLogger.warnFormat("saturn_ota", "download plugin error:%s", reason);
    }
    OtaReporter.sendReport(report);
  }
}
