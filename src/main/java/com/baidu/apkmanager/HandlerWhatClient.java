/*
 * Message codes handled by the client's worker-thread handler, covering user requests posted
 * locally and replies from the service, plus the reply bundle key for failure text. Codes 0 to 9
 * carry the same values as HandlerWhatServer, so both sides agree on them.
 */
package com.baidu.apkmanager;

/*package*/ class HandlerWhatClient {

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

    /** 删除程序 */
    static final int WHAT_USER_APKDELETE_START = 7;
    static final int WHAT_SERVICE_APKDELETE_SUCCESS = 8;
    static final int WHAT_SERVICE_APKDELETE_FAIL = 9;

    static final int WHAT_SERVICE_APKMANAGER_ERROR = 11;

    static final String BUNDLE_FAILURE_MESSAGE_KEY = "failure_message";
}
