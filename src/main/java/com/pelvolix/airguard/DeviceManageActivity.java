/*
 * Shows the signed-in user's air purifiers and lets a long press delete one, talking to a UDP
 * server whose address comes from the "server" preference. While the activity is resumed it holds
 * one DatagramSocket and a Timer. The timer's PollTask sends "LNGALL&<user>&" every 30 seconds on
 * the timer thread, and each delete request runs on its own worker thread over the same socket.
 * Both kinds of worker report only through UpdateHandler messages, which run on the main thread,
 * close any loading dialog and rebuild the list adapter. onPause closes the socket and cancels the
 * timer, and onResume opens fresh ones, so each worker reads the socket field once and must cope
 * with null.
 */
package com.pelvolix.airguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvolix.airguard.constants.Constants;
import com.pelvolix.airguard.listview.DeviceListAdapter;
import com.pelvolix.airguard.listview.DeviceListItem;
import com.pelvolix.airguard.util.MyProgressDialog;
import com.pelvolix.airguard.util.NetWorkUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceManageActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemLongClickListener {

	TextView tv_device_add;
	ListView device_list;
	
	/**
	 * list backs the shown adapter; listNew collects the rows of one poll reply and becomes list
	 * only when it holds at least one row.
	 */
	ArrayList<DeviceListItem> list, listNew;
	DeviceListAdapter adapter;
	UpdateHandler updateHandler;

	WifiManager wifiManager;
	DatagramSocket ds = null;
	String server_ip;
	String userName;
	int currentIndex;

	/**
	 * Serves the first onResume; onPause cancels and nulls it because a cancelled Timer accepts no
	 * more tasks.
	 */
	private Timer timer = new Timer();
	/**
	 * Time in ms of the last back press that showed the exit toast; starting at 0 makes the first
	 * press always show it.
	 */
	private long firstTime = 0;
	
	Dialog myDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manage);

		// The stored name goes into every request; "test123" is used when none is stored.
		userName = getApplicationContext()
				.getSharedPreferences("user", MODE_PRIVATE)
				.getString("name", "test123");

		list = new ArrayList<DeviceListItem>();
		listNew = new ArrayList<DeviceListItem>();
		initView();
		adapter = new DeviceListAdapter(this, list, NetWorkUtil.getIp(wifiManager));

		// Read once per creation, so a changed "server" preference takes effect only in a new
		// instance.
		server_ip = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("server", Constants.SERVER_IP);
	}

	private void initView() {
		tv_device_add = (TextView) findViewById(R.id.tv_device_add);
		tv_device_add.setOnClickListener(this);

		device_list = (ListView) findViewById(R.id.device_list);
		device_list.setOnItemLongClickListener(this);

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		updateHandler = new UpdateHandler(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A socket that failed to open posts code 2, which the handler answers only by closing the
		// loading dialog.
		if (ds == null) {
			try {
				ds = new DatagramSocket();
			} catch (SocketException e1) {
				e1.printStackTrace();
				Message msg = new Message();
				msg.what = 2;
				updateHandler.sendMessage(msg);
			}
		}
		// The first poll runs 100 ms after each resume, then every 30 s until onPause.
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new PollTask(), 100, 30 * 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closing the socket makes a worker blocked in receive fail with an IOException, which it
		// reports as code 5 or 18.
		if (ds != null) {
			ds.close();
			ds = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == tv_device_add.getId()) {
			Intent intent = new Intent();
			intent.setClass(this, DeviceAddActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in,
					R.anim.slide_out);
		}
	}

	private class PollTask extends TimerTask {
		public void run() {
			// onPause closes and nulls the socket; this run keeps the one open now, and polls
			// nothing while none is.
			DatagramSocket ds = DeviceManageActivity.this.ds;
			if (ds == null) {
				return;
			}
			StringBuffer sb = new StringBuffer();
			// For the default name the request reads "LNGALL&test123&".
			sb.append("LNGALL&").append(userName).append("&");

			DatagramPacket dp = null;
			try {
				dp = new DatagramPacket(sb.toString().getBytes(), sb.toString()
						.getBytes().length, InetAddress.getByName(server_ip),
						Constants.SERVER_PORT);
			} catch (UnknownHostException e1) {
				// Code 3 has no branch in the handler beyond closing the dialog, and this round
				// sends nothing.
				e1.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				updateHandler.sendMessage(msg);
				return;
			}
			try {
				ds.send(dp);
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateHandler.sendMessage(msg);
			}

			byte[] recvBuf = new byte[2048];
			DatagramPacket recvPacket = new DatagramPacket(recvBuf,
					recvBuf.length);
			try {
				// Waits up to 3 s for one reply of at most 2048 bytes; a timeout posts code 5, and
				// code 1 is still posted afterwards with whatever the packet holds.
				ds.setSoTimeout(3000);
				if (ds != null) {
					ds.receive(recvPacket);
				}
			} catch (IOException e) {
				Message msg = new Message();
				msg.what = 5;
				updateHandler.sendMessage(msg);
			}

			String recvStr = new String(recvPacket.getData(), 0,
					recvPacket.getLength());

			Message msg = new Message();
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("recvStr", recvStr);
			msg.setData(bundle);
			updateHandler.sendMessage(msg);
		}
	}

	/**
	 * Created in initView on the main thread, so its messages run on the main looper; holding the
	 * activity weakly lets a queued message outlive it.
	 */
	static class UpdateHandler extends Handler {

		WeakReference<Activity> mActivityRef;

		UpdateHandler(Activity activity) {

			mActivityRef = new WeakReference<Activity>(activity);

		}

		@Override
		public void handleMessage(Message msg) {
			DeviceManageActivity manageActivity = (DeviceManageActivity) mActivityRef
					.get();
			super.handleMessage(msg);
			// The activity may have been collected since the message was sent.
			if (manageActivity == null) {
				return;
			}

			// Every code, success or failure, first closes the delete progress dialog.
			if ((manageActivity.myDialog != null)
					&& manageActivity.myDialog.isShowing()) {
				manageActivity.myDialog.dismiss();
			}
			
			if (msg.what == 1) {
				String recv = msg.getData().getString("recvStr");
				// A new list, as the shown list may be the previous listNew.
				manageActivity.listNew = new ArrayList<DeviceListItem>();
				synchronized (manageActivity.adapter) {
					manageActivity.adapter.notifyAll();
				}

				if (recv != null && recv.contains("&")) {
					// A second field of "0" means the user has no purifiers; the toast says so and
					// the shown list stays as it was.
					if (recv.split("&")[1].equals("0")) {
						Toast.makeText(manageActivity, "当前用户还未添加净化器", Toast.LENGTH_SHORT)
								.show();
						return;
					} else {
						// A reply may hold several device records, each introduced by "LNGALL";
						// splitting on it gives one segment per record, and segments without "&"
						// are skipped.
						String ss[] = recv.split("LNGALL");
						if (ss != null) {
							for (int i = 0; i < ss.length; i++) {
								if (ss[i] == null || !ss[i].contains("&")) {
									continue;
								}
								String ress[] = ss[i].split("&");
								DeviceListItem item = new DeviceListItem();
								// A record counts as online unless one of its fields contains
								// "UN"; fields are matched by substring: A= id, E= and D= integer
								// readings, H= on state, U= name.
								item.setOnLine(true);
								for (int j = 0; j < ress.length; j++) {
									if (ress[j].contains("UN")) {
										item.setAir("不在线");
										item.setOnLine(false);
									}
									if (ress[j].contains("A=")) {
										item.setDeviceId(ress[j].split("=")[1]);
									}
									if (ress[j].contains("E=")) {
										item.setFenchen(Integer
												.parseInt(ress[j].split("=")[1]));
									}
									if (ress[j].contains("D=")) {
										item.setQiwei(Integer.parseInt(ress[j]
												.split("=")[1]));
									}
									if (ress[j].contains("H=")) {
										item.setOpen(ress[j].split("=")[1]);
									}

									// A bare "U=" splits into one part, so an empty name leaves
									// the item's name unset.
									if (ress[j].contains("U=")
											&& ress[j].split("=").length == 2) {
										item.setName(ress[j].split("=")[1]);
									}
								}
								// Status text is worked out only for ids longer than one
								// character, yet a one-character id still gets a row below.
								if (item.getDeviceId() != null
										&& item.getDeviceId().length() > 1) {
									if (item.isOnLine()) {
										if (item.getOpen().equals("1")) {
											item.setFlag("空气");
											// The level is the larger of E and D/10 by integer
											// division: E=3, D=45 gives max(3, 4) = 4, shown as
											// "一般"; 1 or 2 gives "优", 5 and up "差", and 0 sets no
											// status text.
											int num = (item.getFenchen() > (item
													.getQiwei() / 10)) ? item
													.getFenchen() : item
													.getQiwei() / 10;
											if (num == 1 || num == 2) {
												item.setAir("优");
											}

											if (num == 3 || num == 4) {
												item.setAir("一般");
											}

											if (num >= 5) {
												item.setAir("差");
											}
										} else {
											// Any H value other than "1" marks the purifier as
											// switched off.
											item.setAir("未开启");
										}
									}
								}
								if (item.getDeviceId()!=null && item.getDeviceId().length()>0) {
									manageActivity.listNew.add(item);
								}
							}
						}
					}
				}

				synchronized (manageActivity.adapter) {
					// An empty result keeps the previous rows on screen; otherwise a new adapter
					// is built over the new list with the current Wi-Fi IP.
					if (manageActivity.listNew.size() > 0) {
						manageActivity.list = manageActivity.listNew;
						manageActivity.adapter = new DeviceListAdapter(
								manageActivity, manageActivity.list, NetWorkUtil.getIp(manageActivity.wifiManager));
						manageActivity.device_list
								.setAdapter(manageActivity.adapter);
					}
				}
			}

			// Code 18 covers every delete failure that happens before a reply arrives.
			if (msg.what == 18) {
				Toast.makeText(manageActivity, "删除失败，请稍候再试", Toast.LENGTH_LONG)
				.show();
			}

			if (msg.what == 19) {
				String res = msg.getData().getString("recvStr");
				String deviceId = msg.getData().getString("device_id");
				// The reply's second field decides: "1" means deleted and "2" refused; any other
				// value shows nothing.
				if (res != null && res.contains("&")) {
					String ress[] = res.split("&");
					if (ress[1].equals("1")) {
						Toast.makeText(manageActivity, "删除成功", Toast.LENGTH_SHORT)
								.show();
						// The row is found by its id, as a poll may have rebuilt the list since the
						// long press.
						for (int i = 0; i < manageActivity.list.size(); i++) {
							if (deviceId.equals(manageActivity.list.get(i).getDeviceId())) {
								manageActivity.list.remove(i);
								break;
							}
						}
						// The adapter is rebuilt rather than notified, as the rows and the list
						// view's adapter are replaced together.
						manageActivity.adapter = new DeviceListAdapter(manageActivity, manageActivity.list, NetWorkUtil.getIp(manageActivity.wifiManager));
						manageActivity.device_list.setAdapter(manageActivity.adapter);
					}
					if (ress[1].equals("2")) {
						Toast.makeText(manageActivity, "删除失败，请重新提交",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long secondTime = System.currentTimeMillis();
			// Two back releases within 800 ms end the whole process: releases at t and t+500 ms
			// exit, while at t and t+900 ms the second only shows the toast again.
			if (secondTime - firstTime > 800) {
				Toast.makeText(this, "再按一次退出程序...", Toast.LENGTH_SHORT)
						.show();
				firstTime = secondTime;
				return true;
			} else {
				System.exit(0);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		new AlertDialog.Builder(this)
				.setTitle("删除设备")
				.setMessage("确认要删除么？")
				.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								myDialog = MyProgressDialog.createLoadingDialog(DeviceManageActivity.this, "正在删除....");
								myDialog.show();
								// The position is taken at press time; the worker turns it into a
								// device id when it runs.
								new Thread(new DelDeviceThread(position)).start();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
		// Returning false leaves the long press unconsumed.
		return false;
	}

	private class DelDeviceThread implements Runnable {

		int index;

		public DelDeviceThread(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			// The delete request is "LNGDEL&<user>&<id>&", with the id of the shown row read on
			// this worker thread.
			String deviceId = list.get(index).getDeviceId();
			String sendStr = "LNGDEL&" + userName + "&"
					+ deviceId + "&";
			byte[] sendBuf = sendStr.getBytes();
			InetAddress addr;
			try {
				addr = InetAddress.getByName(server_ip);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 18;
				updateHandler.sendMessage(msg);
				return;
			}
			int port = Constants.SERVER_PORT;
			DatagramPacket sendPacket = new DatagramPacket(sendBuf,
					sendBuf.length, addr, port);
			// onPause closes and nulls the socket; with none open the delete fails.
			DatagramSocket ds = DeviceManageActivity.this.ds;
			try {
				if (ds == null) {
					throw new SocketException("Socket is closed");
				}
				ds.send(sendPacket);
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 18;
				updateHandler.sendMessage(msg);
				return;
			}

			// Waits up to 1 s for a reply of at most 512 bytes; any failure maps to code 18 like
			// the earlier steps.
			byte[] recvBuf = new byte[512];
			DatagramPacket recvPacket = new DatagramPacket(recvBuf,
					recvBuf.length);
			try {
				ds.setSoTimeout(1 * 1000);
				ds.receive(recvPacket);
			} catch (IOException e) {
				Message msg = new Message();
				msg.what = 18;
				updateHandler.sendMessage(msg);
				return;
			}
			String recvStr = new String(recvPacket.getData(), 0,
					recvPacket.getLength());

			// Code 19 carries the raw reply and the id, so the handler can remove that row by id.
			Message msg = new Message();
			msg.what = 19;
			Bundle bundle = new Bundle();
			bundle.putString("recvStr", recvStr);
			bundle.putString("device_id", deviceId);
			msg.setData(bundle);
			updateHandler.sendMessage(msg);

		}
	}
}
