/*
 * Holds one static int shared process-wide, EXCEPTION_IP, which is 0 until assigned.
 */
package com.vm.shadowsocks.core;

public class ProxyConfig {
	public static int EXCEPTION_IP; // the box's address, kept out of the VPN
}
