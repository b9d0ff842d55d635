/*
 * Host-supplied installer for an upgrade package, given its file path and SHA-1.
 */
package com.baidu.commonlib.interfaces;

/**
 * 安装升级包，返回空串表示成功，否则为错误信息
 */
public interface IUpgradeInterface {

    String installPackage(String file, String sha1);
}
