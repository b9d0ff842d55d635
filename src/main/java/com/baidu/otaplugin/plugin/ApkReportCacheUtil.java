/*
 * Stores report strings encrypted on disk and sends them later. init must run first to set the
 * file path. saveCache appends each record with the decoded key, followed by '|'. tryReportCache,
 * on a new thread, reads the whole file, deletes it, splits on '|' and passes each decrypted
 * record to OtaReporter.report.
 */
package com.baidu.otaplugin.plugin;

import android.text.TextUtils;
import android.util.Base64;

import com.baidu.otaplugin.utils.AesUtil;
import com.baidu.otaplugin.utils.KeyDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public enum ApkReportCacheUtil {
 inst;

 private String cacheFile;


  public void init(String dir) {
    cacheFile = dir + "/plugin_report_cache";
  }

  /**
   * Nothing is written when encryption gives an empty result. Once the file reaches 10 MB it is
   * deleted before appending, so all older records are dropped at once rather than trimmed.
   */
  public void saveCache(String str) {
   String encrypted = encrypt(str);
   if (TextUtils.isEmpty(encrypted)) {
     return;
   }
   String record = encrypted + '|';
   File file = new File(cacheFile);
   if (file.length() >= FILE_MAX_LENGTH) {
    if (file.delete()) {
     file = new File(cacheFile);
    }
   }
   FileOutputStream os = null;
   try {
    os = new FileOutputStream(file, true);
    os.write(record.getBytes("UTF-8"));
   } catch (Exception e) {
    e.printStackTrace();
   } finally {
    if(os != null) {
     try {
      os.close();
     } catch (Exception e) {
      e.printStackTrace();
     }
    }
   }
  }

  public void tryReportCache() {
   new Thread(new Runnable() {
    @Override
    public void run() {
     reportCache();
    }
   }).start();
  }

  private void reportCache() {
   File file = new File(cacheFile);
   if (!file.exists()) {
    return;
   }

   StringBuilder builder = new StringBuilder();
   try (InputStream instream = new FileInputStream(file);
        InputStreamReader inputreader = new InputStreamReader(instream, "UTF-8");
        BufferedReader br = new BufferedReader(inputreader)) {
    String line = "";
    // readLine drops line breaks and the lines are joined. Records stay apart through '|', which
    // Base64 text, as decrypt expects, never contains.
    while ((line = br.readLine()) != null) {
     builder.append(line);
    }
    // The file is removed only after a full read, so an I/O error leaves it for the next attempt.
    file.delete();
   } catch (FileNotFoundException e) {
    e.printStackTrace();
   } catch (IOException e) {
    e.printStackTrace();
   }

   String str = builder.toString();
   if (!TextUtils.isEmpty(str)) {
    parseReport(str);
   }
  }

  private void parseReport(String str) {
   TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
   splitter.setString(str);
   for (String item: splitter) {
    if (!item.isEmpty()) {
     OtaReporter.report(decrypt(item));
    }
   }
  }

 private String encrypt(String str) {
  return AesUtil.encrypt(str, KeyDecoder.getDecodedKey());
 }

 private String decrypt(String str) {
  return AesUtil.decrypt(Base64.decode(str, Base64.NO_WRAP), KeyDecoder.getDecodedKey());
 }


 private static final long FILE_MAX_LENGTH = 10 * 1024 * 1024;
}
