/*
 * Encrypts strings with AES/CBC/PKCS7Padding under a key the caller supplies. The output is Base64
 * (no line wraps) of a random 16-byte IV followed by the ciphertext. decrypt takes raw bytes in
 * the same IV-first layout, so Base64 input must be decoded first. Both methods return "" instead
 * of throwing on any failure.
 */
package com.baidu.otaplugin.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES方式加解密（AES/CBC/PKCS7Padding）
 */

public final class AesUtil {

    /**
     * AES加密
     *
     * @param text      待加密字符串
     * @param bytesKey  密钥
     * @return 密文字符串
     */
    public static String encrypt(String text, byte[] bytesKey) {
        String result = "";
        // Empty text or a null key returns "" without trying. A key that is not a valid AES length
        // makes init throw, which is caught and also returns "".
        if (!TextUtils.isEmpty(text) && bytesKey != null) {
            // A new IV on each call makes repeated encryptions of the same text differ.
            byte[] iv = randomIv();
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                SecretKeySpec key = new SecretKeySpec(bytesKey, "AES");
                IvParameterSpec ivParams = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
                // A 10-byte UTF-8 text pads to 16 ciphertext bytes, plus 16 IV bytes gives 32,
                // which Base64 encodes as 44 characters.
                byte[] bytesCipher = concat(iv, cipher.doFinal(text.getBytes("UTF-8")));
                result = Base64.encodeToString(bytesCipher, Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * AES解密
     *
     * @param bytesCipher  密文
     * @param bytesKey     密钥
     * @return 解码后的字符串
     */
    public static String decrypt(byte[] bytesCipher, byte[] bytesKey) {
        String result = "";
        if (bytesCipher != null && bytesKey != null) {
            try {
                byte[] iv = new byte[16];
                // Input shorter than 16 bytes makes this allocation throw, which is caught and
                // returns "". A wrong key or bad padding also ends in "".
                byte[] data = new byte[bytesCipher.length - 16];
                System.arraycopy(bytesCipher, 0, iv, 0, 16);
                System.arraycopy(bytesCipher, 16, data, 0, bytesCipher.length - 16);

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                SecretKeySpec key = new SecretKeySpec(bytesKey, "AES");
                IvParameterSpec ivParams = new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
                byte[] bytes = cipher.doFinal(data);
                result = new String(bytes, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private static byte[] concat(byte[] iv, byte[] buffer) {
        byte[] data = new byte[iv.length + buffer.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(buffer, 0, data, iv.length, buffer.length);
        return data;
    }

    /**
     * 16 bytes matches the AES block size that CBC requires for the IV.
     */
    private static byte[] randomIv() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }
}
