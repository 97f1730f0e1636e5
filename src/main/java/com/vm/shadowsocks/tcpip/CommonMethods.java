/*
 * Packs a dotted IPv4 string into an int, the first part in the high byte.
 */
package com.vm.shadowsocks.tcpip;

public class CommonMethods {
	public static int ipStringToInt(String ip) {
		String[] parts = ip.split("\\.");
		int value = 0;
		for (String part : parts) {
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}
}
