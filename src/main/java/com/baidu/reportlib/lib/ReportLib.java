package com.baidu.reportlib.lib;

import android.content.Context;

import com.baidu.reportlib.impls.ReportDispatcher;
import com.baidu.reportlib.impls.ReportInitializer;

import java.util.Map;

/**
 * 报告库API
 */
public final class ReportLib {

    /**
     * Static entry points only, so no instances.
     */
    private ReportLib(){}

    /**
     * 初始化报告库
     * @param ak API-ak码
     * @param sk API-sk码
     * @param channel 渠道号
     * @param isTest 是否测试模式
     */
    public static void init(Context context,
                            String ak, String sk, String channel,
                            boolean isTest) {
        // Goes through ReportInitializer with ak/sk. ReportLibEx.init instead sets up
        // ReportDispatcher with a public key.
        ReportInitializer.init(context, ak, sk, channel, isTest);
    }

    /**
     * 报告数据
     * @param type 类型
     * @param params 参数
     */
    public static void report(int type, Map<String, String> params) {
        ReportDispatcher.report(type, params);
    }

    /**
     * 报告缓存中的信息
     */
    @Deprecated
    public static void reportCache() {
        // Same call as ReportLibEx.reportCache.
        ReportDispatcher.reportCache();
    }

}
