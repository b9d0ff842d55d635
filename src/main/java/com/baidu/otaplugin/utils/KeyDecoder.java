/*
 * Supplies key bytes in two ways. getKey builds a new array on each call by XOR-ing a stored byte
 * array with a mask array of the same length. getDecodedKey Base64-decodes a separate stored array
 * once, under a class lock, and then returns that same cached array on every later call.
 */
package com.baidu.otaplugin.utils;

import android.util.Base64;

/**
 * 以混淆形式保存密钥，使用时再还原
 */
public final class KeyDecoder {
    // placeholder
    private static final byte[] obfuscatedKey = {
                                        0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0
    };
    // placeholder
    private static final byte[] xorMask = {
                                 0, 0, 0, 0, 0,
                                 0, 0, 0, 0, 0,
                                 0, 0, 0, 0, 0, 0
    };

    // placeholder, Base64编码
    private static final byte[] encodedKey = {65, 65, 65, 65, 65,
                                        65, 65, 65, 65, 65,
                                        65, 65, 65, 65, 65, 65,
                                        65, 65, 65, 65,
                                        65, 65, 61, 61};

    // 解码结果缓存
    private static byte[] decodedKeyCache = null;

    private KeyDecoder() { }

    public static byte[] getKey() {
        return xorDecode(obfuscatedKey);
    }

    public static byte[] getDecodedKey() {
        // The null check runs inside the lock, so callers arriving together on the first call
        // decode only once. Every caller gets the same array object, so writing into it changes
        // what later callers receive.
        synchronized (KeyDecoder.class) {
            if (decodedKeyCache == null) {
                decodedKeyCache = Base64.decode(encodedKey, Base64.NO_WRAP);
            }
            return decodedKeyCache;
        }
    }

    /**
     * Each byte is XOR-ed with the mask byte at the same index. The input must be no longer than
     * xorMask, or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static byte[] xorDecode(byte[] obscuredKey) {
        byte[] bytes = new byte[obscuredKey.length];
        for (int i = 0; i < obscuredKey.length; i++) {
            bytes[i] = (byte) (obscuredKey[i] ^ xorMask[i]);
        }
        return bytes;
    }
}
