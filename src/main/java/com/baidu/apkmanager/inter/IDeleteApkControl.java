package com.baidu.apkmanager.inter;

/**
 * 删除请求的控制对象，目前没有提供操作
 */
public interface IDeleteApkControl {
}
