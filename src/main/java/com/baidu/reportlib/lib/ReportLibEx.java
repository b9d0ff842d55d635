package com.baidu.reportlib.lib;

import android.content.Context;

import com.baidu.reportlib.impls.ReportDispatcher;

import java.util.Map;

import org.json.JSONObject;

/**
 * 报告库API
 */
public final class ReportLibEx {

    private ReportLibEx(){}

    /**
     * 初始化报告库
     * @param sChannelId 渠道号
     * @param pubKey 公钥
     */
    public static void init(Context context, String sChannelId, byte[] pubKey) {
        // Takes a channel and public key, not the ak/sk pair that ReportLib.init takes.
        ReportDispatcher.init(context, sChannelId, pubKey);
    }

    /**
     * 报告数据
     * @param jObj 项目数据
     * @param event 事件数据
     */
    public static void report(JSONObject jObj, Map<String, String> event) {
        ReportDispatcher.report(jObj, event);
    }

    /**
     * 报告缓存中的信息
     */
    @Deprecated
    public static void reportCache() {
        // Same dispatcher call as ReportLib.reportCache.
        ReportDispatcher.reportCache();
    }

}
