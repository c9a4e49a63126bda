/*
 * Stand-in for com.example.smartlinklib, the Wi-Fi module configuration library (no registry
 * serves it), with the members the app calls. It sends the SSID and password over UDP to the
 * broadcast address of the phone's Wi-Fi subnet, port PORT, as "ssid\npassword", and reports
 * the first Wi-Fi module that answers, or the time-out when none answers within ATTEMPTS tries.
 */
package com.example.smartlinklib;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class SmartLinkManipulator {
	/** UDP port a Wi-Fi module listens on while it waits for its network. */
	public static final int PORT = 48899;
	private static final int ATTEMPTS = 10;
	private static final int ANSWER_WAIT_MS = 500;

	public interface ConnectCallBack {
		void onConnect(ModuleInfo mi);

		void onConnectOk();

		void onConnectTimeOut();
	}

	private final WifiManager wifiManager;
	private String ssid;
	private String pwd;

	private SmartLinkManipulator(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	public static SmartLinkManipulator getInstence(Context context) {
		return new SmartLinkManipulator(context);
	}

	public void setConnection(String ssid, String pwd) {
		this.ssid = ssid;
		this.pwd = pwd;
	}

	public void Startconnection(final ConnectCallBack callBack) {
		final byte[] data = (ssid + "\n" + pwd).getBytes(StandardCharsets.UTF_8);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// WifiInfo packs the address with the first octet in the lowest byte.
				int ip = wifiManager.getConnectionInfo().getIpAddress();
				try (DatagramSocket socket = new DatagramSocket()) {
					InetAddress broadcast = InetAddress.getByName((ip & 0xff) + "."
							+ (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + ".255");
					socket.setBroadcast(true);
					socket.setSoTimeout(ANSWER_WAIT_MS);
					byte[] buf = new byte[256];
					for (int i = 0; i < ATTEMPTS; i++) {
						socket.send(new DatagramPacket(data, data.length, broadcast, PORT));
						DatagramPacket answer = new DatagramPacket(buf, buf.length);
						try {
							socket.receive(answer);
						} catch (SocketTimeoutException e) {
							continue;
						}
						callBack.onConnect(new ModuleInfo(new String(buf, 0, answer.getLength(),
								StandardCharsets.UTF_8), answer.getAddress().getHostAddress()));
						callBack.onConnectOk();
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				callBack.onConnectTimeOut();
			}
		}).start();
	}
}
