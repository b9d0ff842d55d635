/*
 * Holds the process-wide OTA configuration in a single enum instance: the silent-upgrade window,
 * the registered products with their OtaInfo and ReportCache, and extra options keyed by integer.
 * init checks a product's secret and system info, then registers the product, creating its OtaInfo
 * and a ReportCache that uses the decoded secret as its key. The getters look these objects up by
 * product id.
 */
package com.baidu.otaplugin.impl;

import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.baidu.commonlib.interfaces.ISystemInfo;
import com.baidu.otaplugin.infos.OtaInfo;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置信息管理类
 */
public enum OtaAdviser {
    inst;

    /** 安静升级时间段 */
    public String silentTimeBegin = "";
    public String silentTimeEnd = "";

    /** product相关数据 */
    final HashMap<String, OtaInfo> otaInfoMap = new HashMap<>();
    final HashMap<String, ReportCache> reportCacheMap = new HashMap<>();
    final List<String> productList = new CopyOnWriteArrayList<>();

    /** 额外的option配置 */
    final SparseArray<String> optionMap = new SparseArray<>();

    /**
     * 用来初始化一些配置
     *
     * @param hostId host id
     * @param product 产品id
     * @param secret 对应产品的密钥
     * @param info 设备系统信息
     */
    public void init(String hostId, String product, String secret, ISystemInfo info) {
        try {
            byte[] key;

            // The secret must be Base64 whose decoded length is a multiple of 16 bytes. For
            // example, 24 Base64 characters ending in "==" decode to 16 bytes and pass, while 20
            // decoded bytes are rejected.
            key = Base64.decode(secret, Base64.NO_WRAP);
            if (key == null || key.length % 16 != 0) {
                throw new Exception("ProductSecret is invalid");
            }

            if (null == info) {
                throw new Exception("SystemInfo is null");
            }
            if (TextUtils.isEmpty(info.getCPU()) ||
                    TextUtils.isEmpty(info.getModel()) ||
                    TextUtils.isEmpty(info.getVersion())) {

                throw new Exception("invalid system info");
            }

            // A product is registered only on its first init. Later calls for the same id keep the
            // first OtaInfo and key, and the new host id, secret and info are ignored.
            if (!productList.contains(product)) {
                productList.add(product);

                OtaInfo otaInfo = new OtaInfo(hostId, product, info, key);
                otaInfoMap.put(product, otaInfo);

                // ReportCache builds its file path from OtaSdkImpl's application context, so
                // OtaSdkImpl must be constructed before the first product is registered.
                ReportCache reportCache = ReportCache.create(product, otaInfo.getData());
                reportCacheMap.put(product, reportCache);
            }
        } catch (Throwable t) {
            // Every failure, checked or not, is rethrown unchanged, so the caller, such as
            // ProductOtaAgent's constructor, sees the original exception although init declares
            // none.
            throw sneakyThrow(t);
        }
    }

    public String getSdkInfo(String product) {

        // The product must already be registered through init, because otherwise getOtaInfo
        // returns null.
        String vendorVersion = getOtaInfo(product).getSystemVersion();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("vendor_version", vendorVersion);
            jsonObject.put("sdk_version", OtaSdkImpl.getSdkVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public List<String> getProductList() {
        return productList;
    }

    public OtaInfo getOtaInfo(String product) {
        return otaInfoMap.get(product);
    }

    public ReportCache getReportCache(String product) {
        return reportCacheMap.get(product);
    }

    public void setOption(int key, String value) {
        optionMap.put(key, value);
    }

    public String getOption(int key) {
        int index = optionMap.indexOfKey(key);
        // A key that was never set yields an empty string instead of null.
        return index < 0 ? "" : optionMap.valueAt(index);
    }

    // 不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
