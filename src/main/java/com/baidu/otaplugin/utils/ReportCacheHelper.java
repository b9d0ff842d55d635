/*
 * Looks up a product's ReportCache through OtaAdviser, then either starts an asynchronous flush or
 * appends a report. Both do nothing when the product has no cache.
 */
package com.baidu.otaplugin.utils;

import com.baidu.otaplugin.impl.OtaAdviser;
import com.baidu.otaplugin.impl.ReportCache;

/**
 * ReportCache辅助工具类
 */

public final class ReportCacheHelper {

    public static void flushReportCache(String productId) {
        ReportCache reportCache = OtaAdviser.inst.getReportCache(productId);
        if (reportCache != null) {
            // Returns at once, without waiting for the flush to finish.
            reportCache.flushAsync();
        }
    }

    /**
     * 更新上报缓存
     */
    public static void saveReport(String productId, String data) {
        ReportCache reportCache = OtaAdviser.inst.getReportCache(productId);
        if (reportCache != null) {
            reportCache.appendReport(data);
        }
    }

}
