/*
 * Stores pending report data for one product in a file under the app cache directory. appendReport
 * encrypts each entry with the product key and appends it with a "|" terminator. flushAsync later
 * reads the whole file on a new thread, deletes it and sends each decrypted entry through
 * OtaReporter. Both file operations are synchronized on the instance, and the file is capped at
 * 102400 bytes.
 */
package com.baidu.otaplugin.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.baidu.otaplugin.utils.AesUtil;
import com.baidu.otaplugin.utils.OtaReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 本地缓存上报内容，该类提供缓存写入和刷新发送缓存内容的方法
 */
public final class ReportCache {

    private final String cachePath;
    private final String productId;
    private final byte[] secretKey;

    static ReportCache create(String product, byte[] key) {
        return new ReportCache(product, key);
    }

    private ReportCache(String product, byte[] key) {
        cachePath = OtaSdkImpl.getAppContext().getCacheDir().getAbsolutePath() + "/ota_report_cache_" + product;
        productId = product;
        secretKey = key;
    }

    /**
     * 缓存上报数据，用"|"字符分隔
     */
    public synchronized void appendReport(String data) {

        String cipher = encrypt(data);
        // An entry that fails to encrypt is dropped.
        if (TextUtils.isEmpty(cipher)) {
            return;
        }

        cipher += "|";
        // 判断上报数据的缓存文件大小，如果超出阈值，清除现有缓存
        // 再重新创建一个新的缓存文件
        File file = new File(cachePath);
        // Reaching the cap discards all cached entries, not just the oldest, before the new entry
        // is written.
        if (file.length() >= 102400L) {
            boolean ret = file.delete();
            if (ret) {
                file = new File(cachePath);
            }
        }

        OutputStream os = null;
        try {
            // Append mode creates the file when it is absent, so the first entry after a delete
            // starts a new cache.
            os = new FileOutputStream(file, true);
            os.write(cipher.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void flushAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                flushCache();
            }
        });
        thread.start();
    }

    // Synchronized with appendReport, so no entry is appended between the read and the delete,
    // and two flushes do not send the same entries.
    private synchronized void flushCache() {
        File file = new File(cachePath);
        if (!file.exists()) {
            return;
        }

        // 如果缓存文件太大，不解析，直接给删了
        if (file.length() >= 102400L) {
            file.delete();
            return;
        }

        StringBuilder sb = new StringBuilder();
        try (InputStream in = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(in, "UTF-8");
             BufferedReader bfr = new BufferedReader(isr)) {

            String str;
            while ((str = bfr.readLine()) != null) {
                // Lines are joined without their line breaks. Entries are separated only by "|",
                // which never appears in the Base64 text that decrypt expects.
                sb.append(str);
            }

            // The file is deleted only after a full read, so a read failure keeps the entries for
            // the next flush.
            file.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String content = sb.toString();
        if (!TextUtils.isEmpty(content)) {
            sendEntries(content);
        }
    }

    private void sendEntries(String content) {
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
        splitter.setString(content);
        for (String entry: splitter) {
            // The trailing "|" leaves an empty last piece. For example, "A|B|" splits into "A",
            // "B" and "", and the empty piece is skipped.
            if (!entry.isEmpty()) {
                String json = decrypt(entry);
                OtaReporter.reportContent(productId, json);
            }
        }
    }

    private String encrypt(String value) {
        return AesUtil.encrypt(value, secretKey);
    }

    private String decrypt(String value) {
        // Entries are stored as Base64 text, which is decoded here before decryption.
        return AesUtil.decrypt(Base64.decode(value, Base64.NO_WRAP), secretKey);
    }
}
