/*
 * Checks a downloaded plugin APK in order: the path must not contain "../", its SHA-1 must match
 * the expected value ignoring case, and the SHA-256 of its first signing certificate must equal
 * sSign. The first failing step returns its error text and ends the chain, while an empty result
 * means every check passed. A passing APK is then opened once with a DexClassLoader so its dex
 * output lands in the private "dexs" directory.
 */
package com.baidu.otaplugin.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.otaplugin.utils.DigestUtil;
import com.baidu.otaplugin.utils.OtaLogger;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.Arrays;

public enum ApkVerifyUtil {
  inst;

  public String verifyApk(Context context, String sha1, String filePath) {
    if(filePath.contains("../")) {
      return "invalid file";
    }
    String ret = verifySha1(sha1, filePath);
    if(TextUtils.isEmpty(ret)) {
      ret = verifySignature(context, filePath);
      if(TextUtils.isEmpty(ret)) {
        optimizeApk(context, filePath);
        return "";
      }
    }
    return ret;
  }

  public String verifySignature(Context context, String apkPath) {
    // An unreadable archive, null signatures or an empty signature array all yield an empty digest
    // and "get sign failed".
    byte[] digest = getApkSign(context, apkPath);
    if (digest.length == 0) {
      OtaLogger.warn("saturn_ota", "get sign failed");
      return "get sign failed";
    }
    return Arrays.equals(sSign, digest) ? "" : "verify signature fail";
  }

  private String verifySha1(String sha1, String filePath) {
    if(TextUtils.isEmpty(sha1)) {
      return "sha1 is empty";
    }
    String actualSha1 = DigestUtil.fileSha1(new File(filePath));
    boolean equals = sha1.compareToIgnoreCase(actualSha1) == 0;
    return equals ? "" : "verify sha1 fail";
  }

  /**
   * The loader is created only for this side effect and then dropped. Nothing loads classes from
   * it here.
   */
  private void optimizeApk(Context context, String filePath) {
    final File dexInternalStoragePath = context.getDir(DEX_DIR, Context.MODE_PRIVATE);
    new DexClassLoader(filePath,
            dexInternalStoragePath.getAbsolutePath(),
            context.getApplicationInfo().nativeLibraryDir, context.getClassLoader());
  }

  /**
   * @param apkPath
   *            pathName of .apk
   * @return signature of target .apk
   */
  private byte[] getApkSign(Context context, String apkPath) {
    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath,
            PackageManager.GET_SIGNATURES);
    if (info == null) {
      OtaLogger.warn("saturn_ota", "getApkSign:wrong apk");
      return new byte[0];
    }
    if (info.signatures == null) {
      OtaLogger.warn("saturn_ota", "getApkSign:not signed apk");
      return new byte[0];
    }
    OtaLogger.debug("saturn_ota", "getApkSign:sign size:" + info.signatures.length);

    return info.signatures.length > 0 ? DigestUtil.sha256(info.signatures[0].toByteArray()) : new byte[0];
  }

  /**
   * Expected 32-byte SHA-256 digest of the first signing certificate.
   */
  private static final byte[] sSign = {82, 33, -82, 112, -30, 81, -73, -42, -11, -73, -57, -98,
          6, 68, -87, -111, 107, 55, -97, -90, -44, 60, -120, -15, 67, 120, -123, 33, 32, -35,
          -72, -25};
  private static final String DEX_DIR = "dexs";
}
