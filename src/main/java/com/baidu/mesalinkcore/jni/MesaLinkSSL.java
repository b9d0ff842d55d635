/*
 * Loads the native library once, when the class initializes, and offers static wrappers that
 * return two native method handles and turn a native error code into a message.
 */
package com.baidu.mesalinkcore.jni;

import android.util.Log;

public final class MesaLinkSSL {

    static {
        // A load failure is logged and swallowed, so the class still initializes; each native
        // method then fails when it is first invoked.
        try {
            try {
                System.loadLibrary("mesalinkcore");
            } catch (Throwable e) {
                Log.e("saturn_ota", "mesalinkcore: " + e.getMessage());
                throw new Exception(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("saturn_ota", "mesalinkcore: " + e.getMessage());
        }
    }

    public static long getCMethodId() {
        return MesaLinkSSL.getCMethod();
    }

    public static long getSMethodId() {
        return MesaLinkSSL.getSMethod();
    }

    public static String getErrorMessage(long nError) {
        return getErrorStr(nError);
    }

    static private native long getCMethod();

    static private native long getSMethod();

    static private native String getErrorStr(long nError);
}
