/*
 * Result codes and texts for install and delete outcomes. Codes arrive as arg2 of the service's
 * failure replies and are handed to onFailure; the client itself uses TYPE_CANCEL, with its own
 * text, for cancellations.
 */
package com.baidu.apkmanager;

public class InstallException extends Exception {

    /**
     * 表示成功
     */
    public static final int TYPE_SUCCESS = 0;
    /** 表示解析失败，无法正确解析manifest */
    public static final int TYPE_MANIFEST = 1;
    /**
     * 表示安装取消
     */
    public static final int TYPE_CANCEL = 2;
    /**
     * Codes 3 to 9 describe delete failures and 10 to 15 describe install failures.
     */
    public static final int TYPE_DELETE_PACKAGEMANAGER = 3;
    public static final int TYPE_DELETE_INTERNAL_ERROR = 4;
    public static final int TYPE_DELETE_API_ERROR = 5;
    public static final int TYPE_DELETE_PACKAGE_EXIST = 6;
    public static final int TYPE_DELETE_FAILED_DEVICE_POLICY_MANAGER = 7;
    public static final int TYPE_DELETE_FAILED_OWNER_BLOCKED = 8;
    public static final int TYPE_DELETE_FAILED_DEFAULT = 9;
    public static final int TYPE_INSTALL_FAILED_INSUFFICIENT_STORAGE = 10;
    public static final int TYPE_INSTALL_FAILED_INVALID_APK = 11;
    public static final int TYPE_INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = 12;
    public static final int TYPE_INSTALL_FAILED_OLDER_SDK = 13;
    public static final int TYPE_INSTALL_FAILED_CPU_ABI_INCOMPATIBLE = 14;
    public static final int TYPE_INSTALL_FAILED_DEFAULT = 15;
    /**
     * Package-private, like MESSAGE_APKMANAGER_ERROR, so only code in this package can refer to
     * it.
     */
    static final int TYPE_APKMANAGER_ERROR = 16;

    /**
     * Each message pairs with the type code that has the same suffix.
     */
    public static final String MESSAGE_SUCCESS = "install success";
    public static final String MESSAGE_MANIFEST =
            "Parse error when parsing manifest. Discontinuing installation";
    public static final String MESSAGE_CANCEL = "install is canceled";
    public static final String MESSAGE_DELETE_PACKAGEMANAGER =
            "Unable to get packageName. Package manager is dead?";
    public static final String MESSAGE_DELETE_INTERNAL_ERROR = "failure";
    public static final String MESSAGE_DELETE_API_ERROR = "system api report the error";
    public static final String MESSAGE_DELETE_PACKAGE_EXIST = "the apk being deleted does not exist";
    /**
     * It shares its text with the owner-blocked message, so callers must tell the two apart by
     * code.
     */
    public static final String MESSAGE_DELETE_FAILED_DEVICE_POLICY_MANAGER =
            "Failed to talk to package manager";
    public static final String MESSAGE_DELETE_FAILED_OWNER_BLOCKED =
            "Failed to talk to package manager";
    public static final String MESSAGE_DELETE_FAILED_DEFAULT = "Failed to delete";
    public static final String MESSAGE_INSTALL_FAILED_INSUFFICIENT_STORAGE =
            "install failed with  insufficient storage";
    public static final String MESSAGE_INSTALL_FAILED_INVALID_APK =
            "the apk is invalid";
    public static final String MESSAGE_INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES =
            "some questions with the certificates of apk";
    public static final String MESSAGE_INSTALL_FAILED_OLDER_SDK =
            "some questions with the sdk of apk";
    public static final String MESSAGE_INSTALL_FAILED_CPU_ABI_INCOMPATIBLE =
            "some questions with cpu abi of the apk";
    public static final String MESSAGE_INSTALL_FAILED_DEFAULT =
            "something is worong when the the apk is being installed";
    static final String MESSAGE_APKMANAGER_ERROR =
            "can't load the correct installerplugin";

}
