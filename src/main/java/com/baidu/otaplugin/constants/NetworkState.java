/*
 * A mutable holder for whether the network is connected and its type.
 */
package com.baidu.otaplugin.constants;

/**
 * 网络状态
 */
public class NetworkState {

	public enum NetType {
		Null, Wifi, Mobile
	}

	public boolean connected = false;
	public NetType netType = NetType.Null;
}
