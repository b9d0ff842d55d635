/*
 * Message codes and bundle key for messages sent to the service. Code 10 is the handshake sent on
 * connect with replyTo set, and BUNDLE_PACKAGEURI_KEY holds an APK path for installs or a package
 * name for deletes.
 */
package com.baidu.apkmanager;

/*package*/ class HandlerWhatServer {

    /** 用户请求安装的时候进行的操作 */
    static final int WHAT_USER_APKINSTALL_START = 0;
    /** 用户请求取消安装的时候进行的操作 */
    static final int WHAT_USER_APKINSTALL_CANCEL = 1;
    /** 服务反馈安装程序成功 */
    static final int WHAT_SERVICE_APKINSTALL_SUCCESS = 2;
    /** 服务反馈安装程序失败 */
    static final int WHAT_SERVICE_APKINSTALL_FAIL = 3;
    /** 服务反馈安装程序被取消 */
    static final int WHAT_SERVICE_APKINSTALL_CANCEL = 4;
    /** 服务反馈安装程序进度 */
    static final int WHAT_SERVICE_APKINSTALL_PROGRESS = 5;
    /** 与服务的心跳消息 */
    static final int WHAT_HEART_BEAT = 6;

    static final int WHAT_USER_APKDELETE_START = 7;
    static final int WHAT_SERVICE_APKDELETE_SUCCESS = 8;
    static final int WHAT_SERVICE_APKDELETE_FAIL = 9;

    static final int WHAT_APKPROCESS_INIT_CLIENT = 10;

    static final String BUNDLE_PACKAGEURI_KEY = "packageuri";
}
