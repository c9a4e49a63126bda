/*
 * Shared connection settings and three filter-related integers. They are public static non-final
 * fields, so any code can reassign them at run time.
 */
package com.pelvolix.airguard.constants;

public class Constants {
	public static String SERVER_IP = "203.0.113.10"; // 服务器IP
	public static int SERVER_PORT = 8081;         // 服务器端口
	public static int BROADCAST_PORT = 31546;     // 广播端口
	public static String UPDATE_PATH = "http://www.update-server.example/app/version.xml";    // 更新地址
	public static int HEPA = 2200;             // 套hepa过滤网
	public static int CLW = 1800;              // 除臭网
	public static int HXT = 2000;              // 活性炭
}
