/*
 * Shared keys and codes for the plugin: the log tag, broadcast names, service endpoints,
 * preference keys, report type codes, software ids and upgrade-type values.
 */
package com.baidu.otaplugin.constants;

/**
 * 常量类
 */
public class Constants {

    public static final String LOG_TAG = "saturn_ota";

    public static final String BROADCAST_PERMISSION = "com.baidu.ota.broadcast.permission";
    public static final String BROADCAST_NEWVERSION = "ota_broadcast";
    public static final String BROADCAST_KEY_PID = "ota_pid";
    public static final String BROADCAST_KEY_VERSION = "ota_version";
    public static final String BROADCAST_KEY_INFO = "ota_info";

    public static final String CHECK_UPDATE_URL = "aHR0cHM6Ly9vdGEuYmFpZHUuY29tL2RlbGl2ZXJ5";
    public static final String REPORT_URL = "aHR0cHM6Ly9vdGEuYmFpZHUuY29tL2FwaS9kZXZyZXBvcnQ=";
    /**
     * The preference key that OtaConfig.setAutoCheck writes.
     */
    public static final String AUTO_CHECKUPDATE = "auto_checkupdate";

    // 上报类型
    public static final int REPORT_BOOT = 1000;
    /**
     * Report codes run in sequence from 1000; DownloadTask sends 1002 and UpgradeTask sends 1003.
     */
    public static final int REPORT_CHECK_UPDATE = 1001;
    public static final int REPORT_DOWNLOAD = 1002;
    public static final int REPORT_UPGRADE_BEGIN = 1003;
    public static final int REPORT_UPGRADE_END = 1004;
    public static final int REPORT_DAU = 1005;

    /**
     * Appended to a pid, so each pid has its own upgrade-state entry in PrefsCache.
     */
    public static final String UPGRADE_STATE = "_upgrade_state"; // 升级状态

    public static final String PLUGIN_TASK_ID = "plugin_task_id";
    public static final String PLUGIN_CUR_VERSION = "plugin_cur_ver";   //当前插件版本号
    public static final String PLUGIN_NEW_VERSION = "plugin_new_ver";   //新的插件版本号

    // 软件ID
    public static final int DEF_SOFT_ID = 183;
    public static final int PLUGIN_SOFT_ID = 182;
    public static final String PLUGIN_DEV_ID = "plugin_test_otafordaishu";
    public static final String PLUGIN_PRO_ID = "5309";

    public static final String UNIQUE_ID = "unique_id";  //系统ID的key值

    // upgradeType类型
    public static final String UPGRADE_TYPE_KEY = "upgradeType";
    /**
     * Upgrade types are strings from "0" to "3", not integers.
     */
    public static final String SYSTEM_UPGRADE = "0";   //系统升级
    public static final String OTAPLUGIN_UPGRADE = "1"; //ota升级
    public static final String APP_UPGRADE = "2";  //应用升级
    public static final String DAISHUAPK_UPGRADE = "3";  //daishu升级

    public static final String UPGRADING_ID = "upgrading_id_"; // 升级过程中，任务Id key
    public static final String UPGRADING_SHA1 = "upgrading_sha1_"; // 升级过程中，校验sha1 key
    public static final String UPGRADING_VER = "upgrading_ver_"; // 升级过程中，校验版本号 key
    public static final String UPGRADING_TASKID = "upgrading_taskid_"; // 升级过程中，taskid key

}
