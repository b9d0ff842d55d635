/*
 * Device facts the host supplies: CPU, model and system version.
 */
package com.baidu.commonlib.interfaces;

/**
 * 设备系统信息，由host提供
 */
public interface ISystemInfo {

    String getCPU();

    String getModel();

    String getVersion();
}
