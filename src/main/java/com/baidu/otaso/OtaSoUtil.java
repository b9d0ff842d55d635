/*
 * Bridges to a native library that transforms byte payloads: strings go in as UTF-8 bytes, and
 * results come out as Base64 without line breaks, or the reverse for decryption. Report content is
 * only encrypted and takes no caller key, while update content uses a caller-supplied key in both
 * directions. Every entry point is synchronized on the class, so two native calls never overlap.
 */
package com.baidu.otaso;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class OtaSoUtil {

    static {
        System.loadLibrary("otaso");
    }

    public synchronized static String encryptForReportOnline(String content) {

        // Null input is rejected up front, while a null native result yields a null return rather
        // than an exception.
        if (content == null) {
            throw new NullPointerException("contet == null");
        }

        String encryptedContent = null;
        // UTF-8 is a standard charset on every Java platform, so this catch does not run in
        // practice; if it did, the method would return null.
        try {
            byte[] encrypedBytes = reportEncryptOnline(content.getBytes("UTF-8"));
            if (encrypedBytes != null) {
                encryptedContent = Base64.encodeToString(encrypedBytes, Base64.NO_WRAP);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encryptedContent;
    }

    public synchronized static String encryptForReportOffline(String content) {

        if (content == null) {
            throw new NullPointerException("content == null");
        }

        String encryptedContent = null;
        try {
            byte[] encrypedBytes = reportEncryptOffline(content.getBytes("UTF-8"));
            if (encrypedBytes != null) {
                encryptedContent = Base64.encodeToString(encrypedBytes, Base64.NO_WRAP);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encryptedContent;
    }

    /**
     * The same key must be passed to decryptUpdate to reverse the result.
     */
    public synchronized static String encryptUpdate(
            byte[] key, String content) {

        if (key == null || content == null) {
            throw new NullPointerException("key == null || content == null");
        }

        String encryptedContent = null;
        try {
            byte[] encrypedBytes = checkUpdateEncrypt(key, content.getBytes("UTF-8"));
            if (encrypedBytes != null) {
                encryptedContent = Base64.encodeToString(encrypedBytes, Base64.NO_WRAP);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return encryptedContent;
    }

    public synchronized static String decryptUpdate(byte[] key, String content) {

        if (key == null || content == null) {
            throw new NullPointerException("key == null || content == null");
        }

        String decryptedContent = null;
        try {
            // Input must be NO_WRAP-style Base64 as encryptUpdate produces; Base64.decode throws
            // IllegalArgumentException on malformed input, and this method does not catch it.
            byte[] decrypedBytes = checkUpdateDecrypt(key, Base64.decode(content, Base64.NO_WRAP));
            if (decrypedBytes != null) {
                decryptedContent = new String(decrypedBytes, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decryptedContent;
    }

    private native static byte[] reportEncryptOnline(byte[] content);

    private native static byte[] reportEncryptOffline(byte[] content);

    private native static byte[] checkUpdateEncrypt(byte[] key, byte[] content);

    private native static byte[] checkUpdateDecrypt(byte[] key, byte[] content);
}
