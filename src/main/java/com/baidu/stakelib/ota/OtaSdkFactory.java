package com.baidu.stakelib.ota;

import android.content.Context;
import android.util.Log;

import com.baidu.commonlib.interfaces.IOtaSdkHelper;
import com.baidu.otaplugin.impl.OtaSdkImpl;

public final class OtaSdkFactory {

    /**
     * Static-only factory; never instantiated.
     */
    private OtaSdkFactory() {

    }

    /**
     * Despite the name, every call builds a new OtaSdkImpl; nothing is cached.
     */
    public static IOtaSdkHelper getInst(Context context, String key) {
        Log.d("saturn_ota", "IOtaSdkHelper getInst:" + key);
        return new OtaSdkImpl(context, key);
    }

}
