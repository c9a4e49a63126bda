/*
 * Builds the current Wi-Fi IPv4 address with its last octet set to 255, or returns null if the
 * address can't be parsed.
 */
package com.pelvolix.airguard.util;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetWorkUtil {
	public static String getIp(WifiManager wm){ 
		WifiInfo wi = wm.getConnectionInfo();
		int s_ip = wi.getIpAddress();
		String ip=null;

		try {
			// The int keeps the first octet in its lowest byte, and substring(1) drops the leading
			// slash that toString puts before a bare address.
			ip = InetAddress.getByName(String.format("%d.%d.%d.%d", 
					(s_ip & 0xff),
					(s_ip >> 8 & 0xff),
					(s_ip >> 16 & 0xff),
					(s_ip >> 24 & 0xff))).toString().substring(1);
			ip=ip.substring(0, ip.lastIndexOf("."))+"."+255;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		return ip;
	}
}
