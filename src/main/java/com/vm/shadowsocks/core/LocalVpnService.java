/*
 * Holds one process-wide static flag, IsRunning, which starts false.
 */
package com.vm.shadowsocks.core;

public class LocalVpnService {
	public static boolean IsRunning = false;
}
