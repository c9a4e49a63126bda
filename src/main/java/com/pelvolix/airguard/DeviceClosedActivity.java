/*
 * Shows a device that is off and lets the user switch it on, talking to it over UDP from
 * background threads. Results come back to the UI thread through UpdateHandler as message codes: 1
 * for the open command, 22 for the probe sent on resume, 2 for each poll reply and 18 for network
 * errors. The probe's reply picks where later traffic goes, either the local broadcast address or
 * the saved server, by setting the shared fields ip, port and isServer. It also starts a Timer
 * that polls every 30 seconds. A poll reply either updates the shown index or, when the device
 * reports itself on, moves to DeviceOpenedActivity. The socket ds is shared by the resume probe,
 * UpdateThread and PollTask, and onPause closes it.
 */
package com.pelvolix.airguard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvolix.airguard.constants.Constants;
import com.pelvolix.airguard.util.MyProgressDialog;
import com.pelvolix.airguard.util.NetWorkUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceClosedActivity extends Activity {

	ImageButton btn_device_open;

	Dialog dialog;

	UpdateHandler updateHandler;

	TextView tv_kqzs;

	String device_id;

	/**
	 * Opened in onResume and closed and nulled in onPause. UpdateThread opens a fresh one when it
	 * finds none.
	 */
	DatagramSocket ds = null;

	WifiManager wifiManager;

	/**
	 * Non-null only while polling. onPause cancels it, and either onResume or the code-22 branch
	 * schedules a new one.
	 */
	private Timer timer;
	/**
	 * ip and port are read when each packet is built, so a code-22 switch affects only sends made
	 * after it.
	 */
	String broadcast_ip;
	String ip;
	int port;

	String server_ip;

	boolean timerRun = false;
	/**
	 * Chooses the poll message format in PollTask: the server form when true, the local form
	 * otherwise.
	 */
	boolean isServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_closed);
		tv_kqzs = (TextView) findViewById(R.id.tv_kqzs);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		broadcast_ip = NetWorkUtil.getIp(wifiManager);
		// When the helper's result contains "0.0.0.", a fixed broadcast address is used instead.
		if (broadcast_ip.contains("0.0.0.")) {
			broadcast_ip = "192.168.1.255";
		}
		// Sending starts on the local broadcast; the code-22 reply to each resume's probe may
		// switch ip, port and isServer to the server.
		ip = broadcast_ip;
		port = Constants.BROADCAST_PORT;
		updateHandler = new UpdateHandler(this);
		Bundle bundle = getIntent().getExtras();
		// getExtras returns null when the intent has no extras, so the starter must always supply
		// "device_id".
		device_id = bundle.getString("device_id");

		btn_device_open = (ImageButton) findViewById(R.id.btn_device_open);
		btn_device_open.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Without a device id the click does nothing and no dialog appears.
				if (device_id != null) {
					StringBuffer sb = new StringBuffer();
					sb.append("LNGXSD&");
					sb.append("A=" + device_id + "&");
					sb.append("H=1&");
					// The handler dismisses this dialog on whatever message arrives next,
					// including an error code 18.
					dialog = MyProgressDialog.createLoadingDialog(
							DeviceClosedActivity.this, "正在开启....");
					dialog.show();
					// Each receive waits 3000 ms and is tried up to three times, so the dialog may
					// stay up about 9 seconds before code 1 is posted.
					new Thread(new UpdateThread(sb.toString(), 3000, 1)).start();
				}
			}
		});

		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Used only after a probe reply that contains no '&'.
		server_ip = spf.getString("server", Constants.SERVER_IP);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// True on the first resume and after each onPause, so every return to the screen probes
		// again.
		if (ds == null) {
			try {
				ds = new DatagramSocket();
				// As at the start, the probe asks the local network, and its reply decides again
				// where later traffic goes: an answer from the server must not count as local.
				ip = broadcast_ip;
				port = Constants.BROADCAST_PORT;
				isServer = false;
				StringBuffer sb = new StringBuffer();
				sb.append("LNGXSD&");
				sb.append("A=" + device_id + "&");
				sb.append("Y=1&");
				// The probe waits 800 ms per receive, so with no answer code 22 arrives after
				// about 2.4 seconds, carrying an empty text.
				Thread thread = new Thread(new UpdateThread(sb.toString(), 800,
						22));
				thread.start();
			} catch (SocketException e1) {
				e1.printStackTrace();
				Message msg = new Message();
				msg.what = 18;
				updateHandler.sendMessage(msg);
			}
		}
		// Once the first code-22 reply or a pause has set timerRun, polling restarts here on
		// resume; before that, the code-22 branch starts it.
		if (timer == null) {
			if (timerRun) {
				timer = new Timer();
				timer.schedule(new PollTask(), 1000, 30000);

			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ds != null) {
			ds.close();
			ds = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// A code-22 reply that arrives while paused must not start polling; onResume starts it.
		timerRun = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu is empty.
		return true;
	}

	/**
	 * Holds the activity only weakly, so messages still queued after it is destroyed do not keep
	 * it alive.
	 */
	static class UpdateHandler extends Handler {
		WeakReference<Activity> mActivityRef;

		UpdateHandler(Activity activity) {
			mActivityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceClosedActivity closedActivity = (DeviceClosedActivity) mActivityRef
					.get();
			super.handleMessage(msg);
			// The activity may have been collected since the message was sent.
			if (closedActivity == null) {
				return;
			}
			String recvStr = msg.getData().getString("recvStr");
			if (closedActivity.dialog != null && closedActivity.dialog.isShowing()) {
				closedActivity.dialog.dismiss();
			}
			if (msg.what == 1) {
				String content = "开启失败";
				// The reply is split on '&', and any part containing OK counts as success. For
				// example, "X&OK&" opens DeviceOpenedActivity and finishes this screen. The toast
				// is still shown after the screen finishes, with the changed text.
				if (recvStr != null && recvStr.contains("&")) {
					String[] ss = recvStr.split("&");
					if (ss != null) {
						for (int i = 0; i < ss.length; i++) {
							String res1 = ss[i];
							if (res1.contains("OK")) {
								content = "开启成功";
								Intent intent = new Intent();
								intent.setClass(closedActivity,
										DeviceOpenedActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("device_id",
										closedActivity.device_id);
								intent.putExtras(bundle);
								closedActivity.startActivity(intent);
								closedActivity.overridePendingTransition(
										R.anim.slide_in, R.anim.slide_out);
								closedActivity.finish();
								break;

							}
						}
					}

				}
				Toast.makeText(closedActivity, content, Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == 2) {
				if (recvStr != null && recvStr.contains("&")) {
					String[] ss = recvStr.split("&");
					if (ss != null) {
						for (int i = 0; i < ss.length; i++) {
							String res = ss[i];
							// Parts are scanned in order, so an F= part before H=1 still updates
							// the text before the switch. Any part containing H=1 moves to the
							// opened screen.
							if (res.contains("H=1")) {
								Intent intent = new Intent();
								intent.setClass(closedActivity,
										DeviceOpenedActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("device_id",
										closedActivity.device_id);
								intent.putExtras(bundle);
								closedActivity.startActivity(intent);
								closedActivity.overridePendingTransition(
										R.anim.slide_in, R.anim.slide_out);
								closedActivity.finish();
								return;
							} else if (res.contains("F=")) {
								// Only a single '=' gives two pieces. "F=37" shows 37, while "F="
								// gives one piece and "F=1=2" gives three, and both are skipped.
								String[] kv = res.split("=");
								if (kv.length == 2) {
									try {
										closedActivity.tv_kqzs.setText(Integer
												.parseInt(kv[1]) + "");
									} catch (NumberFormatException e) {
										// Not a number: the shown index stays.
									}
								}
							}
						}
					}

				}
			} else if (msg.what == 22) {
				String res = msg.getData().getString("recvStr");
				// An empty reply from a timed-out probe has no '&', so all later traffic goes to
				// the server. Any reply with '&' keeps traffic local, even one too short to have
				// ended the receive loop early.
				if (res == null || !res.contains("&")) {
					closedActivity.ip = closedActivity.server_ip;
					closedActivity.port = Constants.SERVER_PORT;
					closedActivity.isServer = true;
				} else {
					closedActivity.ip = closedActivity.broadcast_ip;
					closedActivity.port = Constants.BROADCAST_PORT;
					closedActivity.isServer = false;
				}
				// Polling starts only once, and not while paused. timerRun then stays true so that
				// onResume can recreate the timer.
				if (!closedActivity.timerRun) {
					closedActivity.timer = new Timer();
					// The first poll runs 1200 ms after the probe's reply, then every 30 seconds.
					closedActivity.timer.schedule(closedActivity.new PollTask(), 1200,
							30000);
					closedActivity.timerRun = true;
				}
			}
			else if (msg.what == 19) {
				if (closedActivity.timerRun) {
					// 如果没有被停掉，则要提示超时
					Toast.makeText(closedActivity, "接收确认信息超时，操作失败",
							Toast.LENGTH_SHORT).show();
				}
			}

		}

	}

	/**
	 * Sends one datagram, then receives up to three times and posts the last text it got under the
	 * given code.
	 */
	private class UpdateThread implements Runnable {
		private String data;
		/**
		 * 超时时间
		 */
		private int delay;
		private int what;

		public UpdateThread(String data, int delay, int what) {
			this.data = data;
			this.delay = delay;
			this.what = what;
		}

		public void run() {
			DatagramPacket dp;
			try {
				// A host that cannot be resolved posts code 18, and nothing is sent.
				dp = new DatagramPacket(data.getBytes(), data.getBytes().length,
						InetAddress.getByName(ip), port);
				System.out.println("closed:" + ip + "," + port);

			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 18;
				updateHandler.sendMessage(msg);
				return;
			}
			try {
				// A socket made here is stored in ds, so PollTask and onPause see it as well.
				if (ds == null) {
					ds = new DatagramSocket();
				}
				ds.send(dp);
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 18;
				updateHandler.sendMessage(msg);
				return;
			}
			String recvStr = null;
			// A timeout sets the length to 0, so that attempt yields "". If all three time out,
			// the message carries an empty string, never null.
			for (int i = 0; i < 3; i++) {
				// 创建接收数据用的数据包
				byte[] recvBuf = new byte[512];
				DatagramPacket recvPacket = new DatagramPacket(recvBuf,
						recvBuf.length);
				try {
					if (ds != null) {
						// 设置超时时间
						ds.setSoTimeout(delay);
						// 接收字节类型的数据
						ds.receive(recvPacket);
					}
				} catch (IOException e) {
					// Nothing arrived: an empty text, so the next receive is tried.
					recvPacket.setLength(0);
				}
				// 直接从recvPacket中取出String类型的数据
				recvStr = new String(recvPacket.getData(), 0,
						recvPacket.getLength());
				System.out.println("closed recv  data:" + recvStr);
				// Data containing "Y" is the probe, which stops early only on a reply longer than
				// 50 characters. Any other data stops early on a reply containing OK.
				if (data.contains("Y")) {
					if (recvStr != null && recvStr.length() > 50) {
						break;
					}
				} else {
					if (recvStr != null && recvStr.contains("OK")) {
						break;
					}
				}

			}
			Message msg = new Message();
			msg.what = what;
			Bundle bundle = new Bundle();
			bundle.putString("recvStr", recvStr);
			msg.setData(bundle);
			updateHandler.sendMessage(msg);

		}
	}

	/**
	 * Runs on the Timer's thread each period. It sends one status request and waits for one reply,
	 * with no retries.
	 */
	private class PollTask extends TimerTask {
		@Override
		public void run() {
			// onPause closes and nulls the socket; this run keeps the one open now, and polls
			// nothing while none is.
			DatagramSocket ds = DeviceClosedActivity.this.ds;
			if (ds == null) {
				return;
			}
			StringBuffer sb = new StringBuffer();
			if (isServer) {
				sb.append("LNGNUM&");
				sb.append(device_id + "&");
			} else {
				sb.append("LNGXSD&");
				sb.append("A=" + device_id + "&");
				sb.append("Y=1&");
			}
			DatagramPacket dp;
			try {
				dp = new DatagramPacket(sb.toString().getBytes(), sb.toString()
						.getBytes().length, InetAddress.getByName(ip), port);
			} catch (Exception e1) {
				e1.printStackTrace();
				Message msg = new Message();
				msg.what = 18;
				updateHandler.sendMessage(msg);
				return;
			}
			try {
				ds.send(dp);
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 18;
				updateHandler.sendMessage(msg);
				return;
			}
			// 创建接收数据用的数据包
			byte[] recvBuf = new byte[512];
			DatagramPacket recvPacket = new DatagramPacket(recvBuf,
					recvBuf.length);
			try {
				// 设置超时时间
				ds.setSoTimeout(3000);
				// 接收字节类型的数据
				if (ds != null) {
					ds.receive(recvPacket);
				}
			} catch (IOException e) {
				Message msg = new Message();
				msg.what = 18;
				updateHandler.sendMessage(msg);
				return;
			}
			// 直接从recvPacket中取出String类型的数据
			String recvStr = new String(recvPacket.getData(), 0,
					recvPacket.getLength());
			// 把结果信息通知主UI线程
			Message msg = new Message();
			msg.what = 2;
			Bundle bundle = new Bundle();
			bundle.putString("recvStr", recvStr);
			msg.setData(bundle);
			updateHandler.sendMessage(msg);

		}

	}

}
