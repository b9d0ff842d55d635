/*
 * Keeps process-wide device state: a battery level, one shared network state object and a unique
 * id. The id is taken from memory, then from PrefsCache, and is generated and stored only when
 * both are empty, so the same UUID comes back across restarts.
 */
package com.baidu.otaplugin.infos;

import android.os.Build;
import android.text.TextUtils;

import com.baidu.otaplugin.constants.Constants;
import com.baidu.otaplugin.constants.NetworkState;
import com.baidu.otaplugin.utils.OtaLogger;
import com.baidu.otaplugin.utils.PrefsCache;

import java.util.UUID;

public final class DeviceId {

  public static int batteryLevel = -1;
  public static final NetworkState networkState = new NetworkState();

  private static String cachedId;

  public static String getUniqueId() {
    if (!TextUtils.isEmpty(cachedId)) {
      return cachedId;
    }
    cachedId = PrefsCache.getString(Constants.UNIQUE_ID);
    if (TextUtils.isEmpty(cachedId)) {
      cachedId = generateId();
      PrefsCache.putString(Constants.UNIQUE_ID, cachedId);
    }
    return cachedId;
  }

  /**
   * Each of seven Build strings adds the last digit of its length after "35"; for example, a
   * 6-character BRAND adds "6". The hashes of that text and of the serial become the UUID's two
   * halves, and any reflection failure uses the fixed text "serial".
   */
  private static String generateId() {
    String devIdShort = "35" +
            Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
            Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
            Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
            Build.PRODUCT.length() % 10;
    String serial;
    try {
      serial = Build.class.getField("SERIAL").get(null).toString();
    } catch (Exception e) {
      serial = "serial";
      OtaLogger.warnFormat("saturn_ota", "generateId:%s", e.toString());
    }
    UUID deviceUuid = new UUID(
            devIdShort.hashCode(), serial.hashCode());
    return deviceUuid.toString();
  }
}
