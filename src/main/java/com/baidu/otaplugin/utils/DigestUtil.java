/*
 * Computes a file's SHA-1 as a lowercase hex string by streaming the file, and the raw SHA-256 of
 * a byte array. Both signal failure with an empty result instead of an exception.
 */
package com.baidu.otaplugin.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要算法
 *
 */

public final class DigestUtil {

    /**
     * Returns "" if SHA-1 is unavailable or the file cannot be opened or read. Otherwise returns 40
     * lowercase hex chars.
     */
    public static String fileSha1(File file) {
        StringBuilder sb = new StringBuilder();
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        // Reads 1 KB at a time, so the file never has to fit in memory.
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                sha1.update(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                inputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        byte[] digestArr = sha1.digest();
        for (byte b : digestArr) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading one, so
            // each byte gives two zero-padded digits: 0x0a becomes "10a" and then "0a".
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString().toLowerCase();
    }

    public static byte[] sha256(byte[] data) {
        // Null or empty input returns an empty array, not the digest of empty data. Otherwise the
        // result is 32 raw bytes.
        if (data == null || data.length == 0) {
            return new byte[0];
        }

        byte[] result = new byte[0];
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            result = digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }


}
