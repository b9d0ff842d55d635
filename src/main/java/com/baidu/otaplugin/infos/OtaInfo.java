/*
 * Holds one product's update state. Ids and system info are fixed at construction. The task fields
 * (url, sha1, info, task id, version) are cleared by reset(). Typed options sit in a Bundle keyed
 * by KeyType names, and JSON parts are gathered for a report. The listener is held only weakly, so
 * getListener returns null once it has been collected.
 */
package com.baidu.otaplugin.infos;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.commonlib.interfaces.IDownloadListener;
import com.baidu.commonlib.interfaces.ISystemInfo;
import com.baidu.otaplugin.utils.OtaLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaInfo {

  /**
   * Each constant's name, via toString, is the Bundle key used by the typed get and put methods.
   */
  public enum KeyType {
    WIFI_UPGRADE,
    BATTERY_MIN,
    FORCE_UPGRADE,
    SCHEDULE_UPGRADE,
    TIME_BEGIN,
    TIME_END,
    SILENCE_OPTION,
    DOWNLOAD_FAIL,
    DOWNLOAD_LIMITSPEED
  }

  private final String did;
  private final String pid;
  private final byte[] data;
  private final Bundle bundle;
  private final String systemVersion;
  private final String cpu;
  private final String model;
  private String url = "";
  private String sha1 = "";
  private String info = "";
  private String taskId = "";
  private String version = "";
  private int fileSize = 0;
  private final JSONObject delivery = new JSONObject();
  private final Map<String, JSONObject> extras = new HashMap<String, JSONObject>();
  private String upgradeType = "0";
  private WeakReference<IDownloadListener> listener;

  /**
   * systemInfo must be non-null. It is read only once here, so later changes to it are not seen.
   */
  public OtaInfo(String did, String pid, ISystemInfo systemInfo, byte[] data) {
    this.did = did;
    this.pid = pid;
    this.data = data;
    bundle = new Bundle();
    systemVersion = systemInfo.getVersion();
    cpu = systemInfo.getCPU();
    model = systemInfo.getModel();
    Log.v("saturn_ota", String.format("pid=%s,systeminfo:ver=%s,model=%s,cpu=%s",
            pid, systemVersion, model, cpu));
  }

  /**
   * Clears only the task fields. Upgrade type, file size, delivery, extras, bundle entries and the
   * listener keep their values.
   */
  public void reset() {
    url = "";
    sha1 = "";
    info = "";
    taskId = "";
    version = "";
  }

  public void setUpgradeType(String upgradeType) {
    this.upgradeType = upgradeType;
  }

  public String getUpgradeType() {
    return upgradeType;
  }

  /**
   * True when version or sha1 is null or empty. url and info are not checked.
   */
  public boolean isIncomplete() {
    return TextUtils.isEmpty(version) || TextUtils.isEmpty(sha1);
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public String getInfo() {
    return info;
  }

  public String getSystemVersion() {
    return systemVersion;
  }

  public String getModel() {
    return model;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getSha1() {
    return sha1;
  }

  public void setSha1(String sha1) {
    this.sha1 = sha1;
  }

  public String getTaskId() {
    return taskId;
  }

  public void setFileSize(int fileSize) {
    this.fileSize = fileSize;
  }

  public int getFileSize() {
    return fileSize;
  }

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  public String getPid() {
    return pid;
  }

  public String getDid() {
    return did;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * A missing key, or one stored with another type, yields defVal.
   */
  public int getInt(KeyType key, int defVal) {
    return (bundle != null) ? bundle.getInt(key.toString(), defVal) : defVal;
  }

  public boolean getBoolean(KeyType key, boolean defVal) {
    return (bundle != null) ? bundle.getBoolean(key.toString(), defVal) : defVal;
  }

  public void putInt(KeyType key, int val) {
    bundle.putInt(key.toString(), val);
  }

  public void putString(KeyType key, String val) {
    bundle.putString(key.toString(), val);
  }

  public void putBoolean(KeyType key, boolean val) {
    bundle.putBoolean(key.toString(), val);
  }

  /**
   * Null clears the held reference instead of replacing it. If nothing was ever set, null is
   * wrapped as a null referent. In both cases getListener then returns null.
   */
  public void setListener(IDownloadListener l) {
    if (l == null && listener != null) {
      listener.clear();
    } else {
      listener = new WeakReference<IDownloadListener>(l);
    }
  }

  public IDownloadListener getListener() {
    return (listener == null) ? null : listener.get();
  }

  /**
   * On JSONException the field is skipped and the trace printed.
   */
  public void putDeliveryField(String key, String info) {
    try {
      delivery.put(key, info);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Delivery is written first, then each extra under its own key, so an extra named "delivery"
   * replaces it.
   */
  public void fillJson(JSONObject root) throws JSONException {
    root.put("delivery", delivery);
    for (String key : extras.keySet()) {
      JSONObject ext = extras.get(key);
      root.put(key, ext);
    }
  }

  public String toDeliveryString() {
    return delivery.toString();
  }

  /**
   * info must be JSON object text. If it does not parse, nothing is stored and any earlier extra
   * under key stays. A later valid call with the same key replaces it.
   */
  public void putExtra(String key, String info) {
    try {
      JSONObject ext = new JSONObject(info);
      extras.put(key, ext);
    } catch (JSONException e) {
      e.printStackTrace();
      OtaLogger.warn("saturn_ota", e.toString());
    }
  }
}
