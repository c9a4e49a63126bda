/*
 * Stand-in for com.example.smartlinklib, the Wi-Fi module configuration library (no registry
 * serves it): what the Wi-Fi module answered once it took the network's SSID and password.
 */
package com.example.smartlinklib;

public class ModuleInfo {
	public final String answer;
	public final String ip;

	public ModuleInfo(String answer, String ip) {
		this.answer = answer;
		this.ip = ip;
	}
}
