/*
 * Shows an opened air purifier and controls it by UDP text messages. Button presses and popups
 * build "LNGXSD&A=<id>&..." commands, which UpdateThread sends on a background thread; the reply
 * comes back to UpdateHandler on the main thread, keyed by msg.what. onResume sends a status
 * query, and its reply (22) decides whether later traffic goes to the local broadcast address or
 * to the server from preferences. The same reply starts PollTask, which repeats the query every 30
 * s and hands each reply (1) to parseDevice and setItem to redraw the screen. PollTask and
 * UpdateThread share the socket ds, so PollTask keeps off it while a command runs and for 10 s
 * after any button press. onPause closes the socket, cancels the timer and stops the animations;
 * onResume rebuilds them.
 */
package com.pelvolix.airguard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvolix.airguard.bean.Device;
import com.pelvolix.airguard.constants.Constants;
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

/**
 * One onClick serves every view registered in initView and tells them apart by comparing view ids
 * in turn.
 */
public class DeviceOpenedActivity extends Activity implements OnClickListener {
	/**
	 * Last parsed status. It is null until a status reply has been parsed and is handed as-is to
	 * DeviceInfoActivity.
	 */
	Device cur_device;
	ImageButton btn_auto, btn_kill, btn_sleep, btn_lock, imgbtn_open;
	RelativeLayout opend_bg;
	TextView tv_opened_temp, tv_kongqizhiliang, tv_shiwaikongqizhiliang,
			tv_wind_speed, tv_timer, tv_wind_speed_1, tv_timer_1;
	ImageView img_opened_point, img_wind_speed, tv_timer_img1, tv_timer_img2;
	/**
	 * Mirror the shown state of the four toggle buttons. onClick reads them to choose which
	 * command to send, and setItem and the 289–296 replies rewrite them.
	 */
	boolean isAutoPressed, isKillPressed, isSleepPressed, isLockPressed,
			isOpened;
	/**
	 * Read from the launching intent and put into every command as "A=<id>" and into server polls
	 * as a bare field.
	 */
	String device_id;
	LinearLayout layout_device_info;
	WifiManager wifiManager;
	String broadcast_ip;
	/**
	 * ip and port are where every command and poll is sent. They start at the broadcast address
	 * and broadcast port, and the 22 reply may switch them to the server address and server port.
	 */
	int port;
	String ip;
	String server_ip;
	/**
	 * Single socket shared by PollTask and every UpdateThread. Whichever runs first while it is
	 * null creates it, and onPause closes and nulls it.
	 */
	DatagramSocket ds = null;
	/**
	 * Set once polling has started, and also in onPause. onResume restarts polling when this is
	 * set while the timer is null.
	 */
	boolean timerRun = false;
	/**
	 * True from the start of an UpdateThread run until its first read attempt ends. PollTask
	 * checks it before it touches the socket.
	 */
	boolean isOperation = false;
	/**
	 * Time of the last toggle press. PollTask skips its exchange until more than 10 s have passed
	 * since then.
	 */
	long lastOperationTime;
	Animation pointAnim;
	Animation fanAnim;
	Animation timerAnim;
	private Timer timer;
	/**
	 * curSpeed and curTimer are the last speed level and timer hours, taken from a status reply or
	 * set when a change is sent. popSpeed and popTimer hold the values picked in the popups and
	 * are compared with them to decide whether to send anything.
	 */
	private int curSpeed, curTimer;
	private int popSpeed, popTimer;
	PopupWindow popupWindowSpeed;
	PopupWindow popupWindowTime;
	UpdateHandler updateHandler;
	/**
	 * Chooses the message form PollTask sends and is passed on to DeviceClosedActivity.
	 */
	boolean isServer;
	Dialog dialog;
	/**
	 * Time of the last accepted toggle press, shared by all four toggle buttons. For example, auto
	 * pressed at 1000 ms and lock at 1400 ms gives a gap of 400, which is not over 500, so the
	 * lock press is refused.
	 */
	private long firstTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_opened);
		initView();
	}

	/**
	 * Must run before onResume, which uses the views, animations and addresses set here. device_id
	 * is read from the intent's extras, so the launching intent must carry extras. The server
	 * address is read from default preferences under "server", with Constants.SERVER_IP as the
	 * fallback.
	 */
	private void initView() {
		btn_auto = (ImageButton) findViewById(R.id.btn_auto);
		btn_kill = (ImageButton) findViewById(R.id.btn_kill);
		btn_sleep = (ImageButton) findViewById(R.id.btn_sleep);
		btn_lock = (ImageButton) findViewById(R.id.btn_lock);
		opend_bg = (RelativeLayout) findViewById(R.id.opend_bg);
		tv_opened_temp = (TextView) findViewById(R.id.tv_opened_temp);
		tv_kongqizhiliang = (TextView) findViewById(R.id.tv_kongqizhiliang);
		tv_shiwaikongqizhiliang = (TextView) findViewById(R.id.tv_shiwaikongqizhiliang);
		imgbtn_open = (ImageButton) findViewById(R.id.imgbtn_open);
		imgbtn_open.setOnClickListener(this);
		isAutoPressed = false;
		isKillPressed = false;
		isSleepPressed = false;
		isLockPressed = false;
		isOpened = false;
		btn_auto.setOnClickListener(this);
		btn_kill.setOnClickListener(this);
		btn_sleep.setOnClickListener(this);
		btn_lock.setOnClickListener(this);
		layout_device_info = (LinearLayout) findViewById(R.id.layout_device_info);
		layout_device_info.setOnClickListener(this);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		broadcast_ip = NetWorkUtil.getIp(wifiManager);
		// When the address from NetWorkUtil contains "0.0.0.", a fixed broadcast address is used
		// instead.
		if (broadcast_ip.contains("0.0.0.")) {
			broadcast_ip = "192.168.1.255";
		}
		// Traffic starts on the local network, and the 22 reply may later switch it to the server.
		ip = broadcast_ip;
		port = Constants.BROADCAST_PORT;
		tv_wind_speed = (TextView) findViewById(R.id.tv_wind_speed);
		tv_wind_speed_1 = (TextView) findViewById(R.id.tv_wind_speed_1);
		tv_wind_speed.setOnClickListener(this);
		img_opened_point = (ImageView) findViewById(R.id.img_opened_point);
		img_wind_speed = (ImageView) findViewById(R.id.img_wind_speed);
		// pointAnim runs the whole time the screen is resumed. fanAnim gets its duration from the
		// speed level, and timerAnim runs only while the shown timer hours are not "0".
		pointAnim = AnimationUtils.loadAnimation(this, R.anim.tips);
		fanAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		timerAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_time);
		pointAnim.setInterpolator(new LinearInterpolator());
		img_wind_speed.setOnClickListener(this);
		tv_timer = (TextView) findViewById(R.id.tv_timer);
		tv_timer_1 = (TextView) findViewById(R.id.tv_timer_1);
		tv_timer.setOnClickListener(this);
		tv_timer_img1 = (ImageView) findViewById(R.id.tv_timer_img1);
		tv_timer_img1.setOnClickListener(this);
		tv_timer_img2 = (ImageView) findViewById(R.id.tv_timer_img2);
		tv_timer_img2.setOnClickListener(this);
		Intent intent = getIntent();
		device_id = intent.getExtras().getString("device_id");
		updateHandler = new UpdateHandler(this);
		server_ip = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("server", Constants.SERVER_IP);
	}

	/**
	 * Runs on the main thread and holds the activity only weakly, so messages still queued do not
	 * keep a finished activity in memory. Replies come in from PollTask and UpdateThread.
	 */
	static class UpdateHandler extends Handler {
		WeakReference<Activity> mActivityRef;

		UpdateHandler(Activity activity) {
			mActivityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceOpenedActivity openedActivity = (DeviceOpenedActivity) mActivityRef
					.get();
			// The activity may have been collected since the message was sent.
			if (openedActivity == null) {
				return;
			}
			super.handleMessage(msg);
			// Done first for every message, so any reply or error removes the loading dialog shown
			// under 310 or by the close button. 304, which the worker threads post on socket
			// errors, matches no branch below and so does only this.
			if (openedActivity.dialog != null && openedActivity.dialog.isShowing()) {
				openedActivity.dialog.dismiss();
			}
			// PollTask posts 310 before each poll. The dialog it shows stays up until the next
			// message arrives.
			if (msg.what == 310) {
				openedActivity.dialog = MyProgressDialog
						.createLoadingDialog(openedActivity, "正在更新数据....");
				openedActivity.dialog.show();
			}
			// 1 carries a poll reply. Only text containing "&" is parsed, so a skipped or
			// timed-out poll only removes the loading dialog.
			if (msg.what == 1) {
				if (openedActivity.dialog != null && openedActivity.dialog.isShowing()) {
					openedActivity.dialog.dismiss();
				}
				String res = msg.getData().getString("recvStr");
				if (res != null && res.contains("&")) {
					openedActivity.cur_device = openedActivity.parseDevice(res);
					openedActivity.setItem(openedActivity.cur_device);
				}
			}
			// 22 is the reply to the status query sent from onResume. A reply containing "&" means
			// the device answered on the broadcast address, so traffic stays local. Otherwise all
			// later commands and polls go to the server address and port. Either way the poll
			// timer starts once, unless paused: the first run after 1200 ms, then every 30 s.
			if (msg.what == 22) {
				String res = msg.getData().getString("recvStr");
				if (res != null && res.contains("&")) {
					openedActivity.ip = openedActivity.broadcast_ip;
					openedActivity.port = Constants.BROADCAST_PORT;
					openedActivity.isServer = false;
					openedActivity.cur_device = openedActivity.parseDevice(res);
					openedActivity.setItem(openedActivity.cur_device);
				} else {
					openedActivity.ip = openedActivity.server_ip;
					openedActivity.port = Constants.SERVER_PORT;
					openedActivity.isServer = true;
				}
				if(!openedActivity.timerRun){
					openedActivity.timer = new Timer();
					openedActivity.timer.schedule(openedActivity.new PollTask(), 1200, 30 * 1000);
					openedActivity.timerRun = true;
				}
			}
			// 2 answers the close command. The reply split on "&" must have at least four parts,
			// with "H=" in the third and "OK" in the fourth, to move to DeviceClosedActivity and
			// finish. For example, "LNGXSD&A=7&H=0&OK" qualifies. A reply with "&" but another
			// shape does nothing; one without "&" shows the failure toast.
			if (msg.what == 2) {
				String res = msg.getData().getString("recvStr");
				if (res != null && res.contains("&")) {
					String[] recv = res.split("&");
					if (recv.length >= 4 && recv[2].contains("H=")) {
						if (recv[3].equals("OK")) {
							Intent intent = new Intent();
							intent.setClass(openedActivity,
									DeviceClosedActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("device_id", openedActivity.device_id);
							intent.putExtras(bundle);
							openedActivity.startActivity(intent);
							openedActivity.overridePendingTransition(
									R.anim.slide_in, R.anim.slide_out);
							openedActivity.finish();
						} else {
							Toast.makeText(openedActivity, "关闭失败", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(openedActivity, "关闭失败", Toast.LENGTH_SHORT).show();
				}
			}
			// 7 answers a speed change, and oldData carries the requested level as text. On "OK"
			// in the fourth part, the level is shown and the fan animation duration is set: level
			// 1 gives 3000 ms, 2 gives 2000 and 3 gives 1000, so a higher level spins faster.
			// curSpeed was set when the command was sent, and this branch does not change it.
			if (msg.what == 7) {
				String res = msg.getData().getString("recvStr");
				String oldData = msg.getData().getString("oldData");
				if (res != null && res.contains("&")) {
					if (oldData != null) {
						String[] strs = res.split("&");
						if (strs.length >= 4 && strs[3].equals("OK")) {
							Toast.makeText(openedActivity, "风速设置为:" + oldData + "档",
									Toast.LENGTH_SHORT).show();
							openedActivity.tv_wind_speed_1.setText(oldData);
							if (oldData.equals("1")) {
								openedActivity.fanAnim.setDuration(3000);
								openedActivity.img_wind_speed
										.startAnimation(openedActivity.fanAnim);
							}
							if (oldData.equals("2")) {
								openedActivity.fanAnim.setDuration(2000);
								openedActivity.img_wind_speed
										.startAnimation(openedActivity.fanAnim);
							}
							if (oldData.equals("3")) {
								openedActivity.fanAnim.setDuration(1000);
								openedActivity.img_wind_speed
										.startAnimation(openedActivity.fanAnim);
							}
						} else {
							Toast.makeText(openedActivity, "风速设置失败:", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}else {
					Toast.makeText(openedActivity, "风速设置失败:", Toast.LENGTH_SHORT)
							.show();
				}
			}
			// 8 answers a timer change in the same way as 7. Afterwards the clock animation runs
			// unless the shown hours are "0", whether or not the change succeeded.
			if (msg.what == 8) {
				String res = msg.getData().getString("recvStr");
				String oldData = msg.getData().getString("oldData");
				if (res != null && res.contains("&")) {
					if (oldData != null) {
						String[] strs = res.split("&");
						if (strs.length >= 4 && strs[3].equals("OK")) {
							Toast.makeText(openedActivity, "定时设置为:" + oldData + "小时",
									Toast.LENGTH_SHORT).show();
							openedActivity.tv_timer_1.setText(oldData);
						} else {
							Toast.makeText(openedActivity, "定时设置失败:", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}else {
					Toast.makeText(openedActivity, "定时设置失败:", Toast.LENGTH_SHORT)
							.show();
				}
				if (openedActivity.tv_timer_1.getText().toString().equals("0")) {
					openedActivity.tv_timer_img2.clearAnimation();
				} else {
					if (openedActivity.timerAnim != null) {
						openedActivity.tv_timer_img2
								.startAnimation(openedActivity.timerAnim);
					}
				}
			}
			// 289–296 answer the four toggles in pairs. The odd code follows a press made while
			// the button was not pressed, the even one a press made while it was. "OK" in the
			// fourth part applies the new state; any other reply keeps or restores the old one.
			// For example, with auto off, a press sends K=0 under 289, and a reply ending "&OK"
			// shows auto_s and sets isAutoPressed.
			if (msg.what == 289) {
				String res = msg.getData().getString("recvStr");
				if (res != null && res.contains("&")) {
					String[] strs = res.split("&");
					if (strs.length >= 4) {
						if (strs[3].equals("OK")) {
							openedActivity.btn_auto
									.setBackgroundResource(R.drawable.auto_s);
							openedActivity.isAutoPressed = true;
						} else {
							openedActivity.btn_auto
									.setBackgroundResource(R.drawable.auto_n);
							openedActivity.isAutoPressed = false;
						}
					}
				} else {
					openedActivity.btn_auto.setBackgroundResource(R.drawable.auto_n);
					openedActivity.isAutoPressed = false;
				}
			}
			if (msg.what == 290) {
				String res = msg.getData().getString("recvStr");
				if (res != null && res.contains("&")) {
					String[] strs = res.split("&");
					if (strs.length >= 4) {
						if (strs[3].equals("OK")) {
							openedActivity.btn_auto
									.setBackgroundResource(R.drawable.auto_n);
							openedActivity.isAutoPressed = false;
						} else {
							openedActivity.btn_auto
									.setBackgroundResource(R.drawable.auto_s);
							openedActivity.isAutoPressed = true;
						}
					}
				} else {
					openedActivity.btn_auto.setBackgroundResource(R.drawable.auto_s);
					openedActivity.isAutoPressed = true;
				}
			}
			// Same pattern for btn_kill here, then btn_sleep (293/294) and btn_lock (295/296).
			if (msg.what == 291) {
				String res = msg.getData().getString("recvStr");
				if (res != null && res.contains("&")) {
					String[] strs = res.split("&");
					if (strs.length >= 4) {
						if (strs[3].equals("OK")) {
							openedActivity.btn_kill
									.setBackgroundResource(R.drawable.kill_s);
							openedActivity.isKillPressed = true;
						} else {
							openedActivity.btn_kill
									.setBackgroundResource(R.drawable.kill_n);
							openedActivity.isKillPressed = false;
						}
					}
				} else {
					openedActivity.btn_kill.setBackgroundResource(R.drawable.kill_n);
					openedActivity.isKillPressed = false;
				}
			}
			if (msg.what == 292) {
				String res = msg.getData().getString("recvStr");
				if (res != null && res.contains("&")) {
					String[] strs = res.split("&");
					if (strs.length >= 4) {
						if (strs[3].equals("OK")) {
							openedActivity.btn_kill
									.setBackgroundResource(R.drawable.kill_n);
							openedActivity.isKillPressed = false;
						} else {
							openedActivity.btn_kill
									.setBackgroundResource(R.drawable.kill_s);
							openedActivity.isKillPressed = true;
						}
					}
				} else {
					openedActivity.btn_kill.setBackgroundResource(R.drawable.kill_s);
					openedActivity.isKillPressed = true;
				}
			}
			if (msg.what == 293) {
				String res = msg.getData().getString("recvStr");
				if (res != null && res.contains("&")) {
					String[] strs = res.split("&");
					if (strs.length >= 4) {
						if (strs[3].equals("OK")) {
							openedActivity.btn_sleep
									.setBackgroundResource(R.drawable.silence_s);
							openedActivity.isSleepPressed = true;
						} else {
							openedActivity.btn_sleep
									.setBackgroundResource(R.drawable.silence_n);
							openedActivity.isSleepPressed = false;
						}
					}
				} else {
					openedActivity.btn_sleep.setBackgroundResource(R.drawable.silence_n);
					openedActivity.isSleepPressed = false;
				}
			}
			if (msg.what == 294) {
				String res = msg.getData().getString("recvStr");
				if (res != null && res.contains("&")) {
					String[] strs = res.split("&");
					if (strs.length >= 4) {
						if (strs[3].equals("OK")) {
							openedActivity.btn_sleep
									.setBackgroundResource(R.drawable.silence_n);
							openedActivity.isSleepPressed = false;
						} else {
							openedActivity.btn_sleep
									.setBackgroundResource(R.drawable.silence_s);
							openedActivity.isSleepPressed = true;
						}
					}
				} else {
					openedActivity.btn_sleep.setBackgroundResource(R.drawable.silence_s);
					openedActivity.isSleepPressed = true;
				}
			}
			if (msg.what == 295) {
				String res = msg.getData().getString("recvStr");
				if (res != null && res.contains("&")) {
					String[] strs = res.split("&");
					if (strs.length >= 4) {
						if (strs[3].equals("OK")) {
							openedActivity.btn_lock
									.setBackgroundResource(R.drawable.lock_s);
							openedActivity.isLockPressed = true;
						} else {
							openedActivity.btn_lock
									.setBackgroundResource(R.drawable.lock_n);
							openedActivity.isLockPressed = false;
						}
					}
				} else {
					openedActivity.btn_lock.setBackgroundResource(R.drawable.lock_n);
					openedActivity.isLockPressed = false;
				}
			}
			if (msg.what == 296) {
				String res = msg.getData().getString("recvStr");
				if (res != null && res.contains("&")) {
					String[] strs = res.split("&");
					if (strs.length >= 4) {
						if (strs[3].equals("OK")) {
							openedActivity.btn_lock
									.setBackgroundResource(R.drawable.lock_n);
							openedActivity.isLockPressed = false;
						} else {
							openedActivity.btn_lock
									.setBackgroundResource(R.drawable.lock_s);
							openedActivity.isLockPressed = true;
						}
					}
				} else {
					openedActivity.btn_lock.setBackgroundResource(R.drawable.lock_s);
					openedActivity.isLockPressed = true;
				}
			}
		}
	}

	/**
	 * Returns the text after the first "=" of a key=value field, up to any second "=". "T=25"
	 * gives "25", while "T=" and "T" give "" because split drops a trailing empty part. "a=b=c"
	 * gives "b".
	 */
	private static String fieldValue(String field) {
		String[] kv = field.split("=");
		return kv.length > 1 ? kv[1] : "";
	}

	/**
	 * A full status reply needs more than 19 "&" parts, and its fields are read by position, not
	 * by key. A shorter reply whose third part is exactly "1" gives an offline Device with that
	 * id. Any other short reply gives a Device with no id, which setItem ignores.
	 */
	private Device parseDevice(String res) {
		String[] recv = res.split("&");
		Device item = new Device();
		if (recv != null && recv.length > 19) {
			item.setDeviceId(fieldValue(recv[1]));
			item.setTemperature(fieldValue(recv[2]));
			item.setHumidity(fieldValue(recv[3]));
			item.setOdorIndex(fieldValue(recv[4]));
			item.setFenchen(fieldValue(recv[5]));
			item.setAirIndex(fieldValue(recv[6]));
			// Flags are only ever set to true here. Any value other than "1" leaves the Device's
			// own default.
			if (fieldValue(recv[8]).equals("1")) {
				item.setOpen(true);
			}
			if (fieldValue(recv[9]).equals("1")) {
				item.setChildLock(true);
			}
			if (fieldValue(recv[10]).equals("1")) {
				item.setSleepMode(true);
			}
			// Mode "0" becomes mode 0, which setItem shows as auto on; any other value becomes
			// mode 1.
			if (fieldValue(recv[11]).equals("0")) {
				item.setMode(0);
			} else {
				item.setMode(1);
			}
			if (fieldValue(recv[12]).equals("1")) {
				item.setAnion(true);
			}
			if (fieldValue(recv[13]).equals("1")) {
				item.setPlasmacluster(true);
			}
			if (fieldValue(recv[14]).equals("1")) {
				item.setOzone(true);
			}
			// A wind value of "0" is stored as level 1, so a status reply never shows speed 0.
			if (fieldValue(recv[16]).equals("0")) {
				item.setWind("1");
			} else {
				item.setWind(fieldValue(recv[16]));
			}
			item.setTime(fieldValue(recv[17]));
			item.setOnline(true);
			// The twentieth part holds three comma-separated values, each bare or written as
			// key=value, in the order clw, hxd, hepa. For example, "x=10,y=20,z=30" gives clw 10,
			// hxd 20 and hepa 30. Any count other than three leaves all three unset.
			String[] s = recv[19].split(",");
			if (s.length == 3) {
				if (s[2].contains("=")) {
					item.setHepa(fieldValue(s[2]));
				} else {
					item.setHepa(s[2]);
				}
				if (s[1].contains("=")) {
					item.setHxd(fieldValue(s[1]));
				} else {
					item.setHxd(s[1]);
				}
				if (s[0].contains("=")) {
					item.setClw(fieldValue(s[0]));
				} else {
					item.setClw(s[0]);
				}
			}
		} else if (recv != null) {
			if (recv.length > 2 && recv[2].equals("1")) {
				item.setDeviceId(recv[1]);
				item.setOnline(false);
			}
		} else {
			item = null;
		}
		return item;
	}

	/**
	 * Restarts the animations and, only when no socket is open, sends the status query answered
	 * under 22. After a pause, timerRun is true while the timer is null, so polling restarts
	 * after 300 ms.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (pointAnim != null) {
			img_opened_point.startAnimation(pointAnim);
		}
		if (fanAnim != null) {
			// A shown speed of "0" stops the fan; any other speed restarts fanAnim with the
			// duration it was last given.
			if (tv_wind_speed_1.getText().toString().equals("0")) {
				img_wind_speed.clearAnimation();
			} else {
				if (fanAnim != null) {
					img_wind_speed.startAnimation(fanAnim);
				}
			}
		}
		if (timerAnim != null) {
			if (tv_timer_1.getText().toString().equals("0")) {
				tv_timer_img2.clearAnimation();
			} else {
				if (timerAnim != null) {
					tv_timer_img2.startAnimation(timerAnim);
				}
			}
		}
		// The query is sent only when no socket exists, which means the first resume and every
		// resume after onPause closed it. The socket created here is the one UpdateThread then
		// sends on.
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
				// Up to three reads of 800 ms each; the result is posted as 22.
				Thread thread = new Thread(new UpdateThread(sb.toString(), 22, "",
						800));
				thread.start();
			} catch (SocketException e1) {
				e1.printStackTrace();
				// A failure to open the socket is posted as 304, which only dismisses a showing
				// dialog.
				Message msg = new Message();
				msg.what = 304;
				updateHandler.sendMessage(msg);
			}
		}
		if (timer == null && timerRun) {
			timer = new Timer();
			timer.schedule(new PollTask(), 300, 30 * 1000);
		}
	}

	@Override
	protected void onPause() {
		// Closing ds makes a receive blocked on it in PollTask or UpdateThread end with a
		// SocketException. Nulling it lets the next sender or onResume create a new socket.
		super.onPause();
		if (ds != null) {
			ds.close();
			ds = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		img_wind_speed.clearAnimation();
		img_opened_point.clearAnimation();
		tv_timer_img2.clearAnimation();
		// A 22 reply that arrives while paused must not start polling; onResume starts it.
		timerRun = true;
	}

	/**
	 * Returns true without adding any items, so the options menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View view) {
		// lastOperationTime is recorded before the 500 ms check, so even a refused press holds
		// polling off for another 10 s.
		if (view.getId() == btn_auto.getId()) {
			lastOperationTime = System.currentTimeMillis();
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 500) {
				firstTime = secondTime;
				// While not pressed, K=0 is sent and answered as 289; while pressed, K=1 is sent
				// and answered as 290. Each read waits 1500 ms. The third argument comes back as
				// oldData, which the 289–296 branches do not read.
				if (!isAutoPressed) {
					StringBuffer sb = new StringBuffer();
					sb.append("LNGXSD&");
					sb.append("A=" + device_id + "&");
					sb.append("K=0&");
					new Thread(new UpdateThread(sb.toString(), 289, "K=0", 1500))
							.start();
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("LNGXSD&");
					sb.append("A=" + device_id + "&");
					sb.append("K=1&");
					new Thread(new UpdateThread(sb.toString(), 290, "K=1", 1500))
							.start();
				}
			} else {
				Toast.makeText(getApplicationContext(), "操作太频繁!", Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (view.getId() == btn_kill.getId()) {
			lastOperationTime = System.currentTimeMillis();
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 500) {
				firstTime = secondTime;
				// Same pattern with N: N=1 while not pressed (291), N=0 while pressed (292).
				if (!isKillPressed) {
					StringBuffer sb = new StringBuffer();
					sb.append("LNGXSD&");
					sb.append("A=" + device_id + "&");
					sb.append("N=1&");
					new Thread(new UpdateThread(sb.toString(), 291, "N=0", 1500))
							.start();
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("LNGXSD&");
					sb.append("A=" + device_id + "&");
					sb.append("N=0&");
					new Thread(new UpdateThread(sb.toString(), 292, "N=1", 1500))
							.start();
				}
			} else {
				Toast.makeText(getApplicationContext(), "操作太频繁!", Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (view.getId() == btn_sleep.getId()) {
			lastOperationTime = System.currentTimeMillis();
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 500) {
				firstTime = secondTime;
				// Same pattern with J for sleep: J=1 while not pressed (293), J=0 while pressed
				// (294).
				if (!isSleepPressed) {
					StringBuffer sb = new StringBuffer();
					sb.append("LNGXSD&");
					sb.append("A=" + device_id + "&");
					sb.append("J=1&");
					new Thread(new UpdateThread(sb.toString(), 293, "J=0", 1500))
							.start();
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("LNGXSD&");
					sb.append("A=" + device_id + "&");
					sb.append("J=0&");
					new Thread(new UpdateThread(sb.toString(), 294, "J=1", 1500))
							.start();
				}
			} else {
				Toast.makeText(getApplicationContext(), "操作太频繁!", Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (view.getId() == btn_lock.getId()) {
			lastOperationTime = System.currentTimeMillis();
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 500) {
				firstTime = secondTime;
				if (!isLockPressed) {
					StringBuffer sb = new StringBuffer();
					sb.append("LNGXSD&");
					sb.append("A=" + device_id + "&");
					sb.append("I=1&");
					new Thread(new UpdateThread(sb.toString(), 295, "I=0", 1500))
							.start();
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("LNGXSD&");
					sb.append("A=" + device_id + "&");
					sb.append("I=0&");
					new Thread(new UpdateThread(sb.toString(), 296, "I=1", 1500))
							.start();
				}
			} else {
				Toast.makeText(getApplicationContext(), "操作太频繁!", Toast.LENGTH_SHORT)
						.show();
			}
		}
		// Opens DeviceInfoActivity with cur_device, which is null if no status reply has been
		// parsed yet.
		if (view.getId() == layout_device_info.getId()) {
			Intent intent = new Intent();
			intent.setClass(this, DeviceInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("device", cur_device);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		if (view.getId() == tv_wind_speed.getId()
				|| view.getId() == img_wind_speed.getId()) {
			// Speed changes are refused while auto mode is on. A notice is shown instead, and a
			// one-shot Timer dismisses it after 5 s.
			if (isAutoPressed) {
				final Dialog dialog = MyProgressDialog.createXieyiDialog(this,
						"请关闭自动模式再调节风速!");
				dialog.show();
				final Timer t = new Timer();
				t.schedule(new TimerTask() {
					public void run() {
						dialog.dismiss();
						t.cancel();
					}
				}, 5000);
				return;
			}
			// The popup is built again on every open, so it always starts from the current
			// curSpeed.
			initSpeedPopupWindow();
			openSpeedPopWindow(view);
		}
		if (view.getId() == tv_timer.getId()
				|| view.getId() == tv_timer_img1.getId()
				|| view.getId() == tv_timer_img2.getId()) {
			// Built again on every open, so the gallery starts on the current curTimer.
			initTimePopupWindow();
			openTimerPopWindow(view);
		}
		// Sends H=0 with up to three reads of 3000 ms each. The loading dialog stays up until the
		// result arrives as 2, because every handled message dismisses it.
		if (view.getId() == imgbtn_open.getId()) {
			StringBuffer sb = new StringBuffer();
			sb.append("LNGXSD&");
			sb.append("A=" + device_id + "&");
			sb.append("H=0&");
			dialog = MyProgressDialog
					.createLoadingDialog(this, "正在关闭....");
			dialog.show();
			new Thread(new UpdateThread(sb.toString(), 2, "", 3000)).start();
		}
	}

	/**
	 * Only a Device with an id is applied. When the device is offline, the device list is opened
	 * and nothing else is done. When it is closed, the closed screen is opened and finish is
	 * called, but the rest of this method still updates the views.
	 */
	private void setItem(Device item) {
		if (item != null && item.getDeviceId() != null) {
			if (!item.isOnline()) {
				Intent intent = new Intent();
				intent.setClass(this, DeviceManageActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				finish();
				return;
			}
			if (!item.isOpen()) {
				Intent intent = new Intent();
				intent.setClass(this, DeviceClosedActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("device_id", device_id);
				bundle.putBoolean("isServer", isServer);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				finish();
			}
			// Written before the numeric parsing below, so these texts show even when that parsing
			// fails.
			tv_wind_speed_1.setText(item.getWind());
			tv_timer_1.setText(item.getTime());
			// The air index is parsed and re-printed, so "045" is shown as "45". One that is not a
			// number leaves the shown index as it was.
			try {
				tv_shiwaikongqizhiliang.setText(Integer.parseInt(item.getAirIndex())
						+ "");
			} catch (NumberFormatException e) {
			}
			if (item.getMode() == 0) {
				btn_auto.setBackgroundResource(R.drawable.auto_s);
				isAutoPressed = true;
			} else {
				btn_auto.setBackgroundResource(R.drawable.auto_n);
				isAutoPressed = false;
			}
			if (item.isOzone()) {
				btn_kill.setBackgroundResource(R.drawable.kill_s);
				isKillPressed = true;
			} else {
				btn_kill.setBackgroundResource(R.drawable.kill_n);
				isKillPressed = false;
			}
			if (item.isSleepMode()) {
				btn_sleep.setBackgroundResource(R.drawable.silence_s);
				isSleepPressed = true;
			} else {
				btn_sleep.setBackgroundResource(R.drawable.silence_n);
				isSleepPressed = false;
			}
			if (item.isChildLock()) {
				btn_lock.setBackgroundResource(R.drawable.lock_s);
				isLockPressed = true;
			} else {
				btn_lock.setBackgroundResource(R.drawable.lock_n);
				isLockPressed = false;
			}
			if (item.isOpen()) {
				isOpened = true;
			}
			// A non-numeric wind, time, dust or odor value jumps to the catch. The catch resets
			// curSpeed to 1 and curTimer to 0 and skips the palette and animation updates.
			try {
				curSpeed = Integer.parseInt(item.getWind());
				curTimer = Integer.parseInt(item.getTime());
				// The quality level is the larger of the dust value and the odor value divided by
				// 10 with integer division. For example, dust 2 and odor 45 give max(2, 4) = 4,
				// shown with the middle label and the purple palette. Levels 1–2 use green, 3–4
				// purple, and 5 and above red; a level of 0 or below changes none of them.
				int index = 3;
				int fenchen = Integer.parseInt(item.getFenchen());
				int qiwei = Integer.parseInt(item.getOdorIndex()) / 10;
				if (fenchen > qiwei)
					index = fenchen;
				else
					index = qiwei;
				if (index == 1 || index == 2) {
					tv_kongqizhiliang.setText("优");
					tv_wind_speed.setText("风力");
					tv_wind_speed_1.setText(item.getWind());
					tv_timer_1.setText(item.getTime());
					tv_timer.setText("小时");
					tv_wind_speed.setTextColor(Color.parseColor("#3eb25c"));
					img_wind_speed.setBackgroundResource(R.drawable.best_fan);
					tv_timer.setTextColor(Color.parseColor("#3eb25c"));
					tv_wind_speed_1.setTextColor(Color.parseColor("#3eb25c"));
					tv_timer_1.setTextColor(Color.parseColor("#3eb25c"));
					opend_bg.setBackgroundResource(R.drawable.bg_best);
					imgbtn_open.setBackgroundResource(R.drawable.btn_opened_press_lvse);
					tv_timer_img1.setBackgroundResource(R.drawable.best_time);
					tv_timer_img2.setBackgroundResource(R.drawable.best_time2);
				}
				if (index == 3 || index == 4) {
					tv_kongqizhiliang.setText("一般");
					tv_wind_speed.setText("风力");
					tv_wind_speed_1.setText(item.getWind());
					tv_timer_1.setText(item.getTime());
					tv_timer.setText("小时");
					tv_wind_speed.setTextColor(Color.parseColor("#9250ba"));
					img_wind_speed.setBackgroundResource(R.drawable.normal_fan);
					tv_timer.setTextColor(Color.parseColor("#9250ba"));
					tv_wind_speed_1.setTextColor(Color.parseColor("#9250ba"));
					tv_timer_1.setTextColor(Color.parseColor("#9250ba"));
					opend_bg.setBackgroundResource(R.drawable.bg_normal);
					imgbtn_open.setBackgroundResource(R.drawable.btn_opened_press_zise);
					tv_timer_img1.setBackgroundResource(R.drawable.normal_timer);
					tv_timer_img2.setBackgroundResource(R.drawable.normal_timer2);
				}
				if (index >= 5) {
					tv_kongqizhiliang.setText("较差");
					tv_wind_speed.setText("风力");
					tv_wind_speed_1.setText(item.getWind());
					tv_timer_1.setText(item.getTime());
					tv_timer.setText("小时");
					tv_wind_speed.setTextColor(Color.parseColor("#ff746b"));
					img_wind_speed.setBackgroundResource(R.drawable.bad_fan);
					tv_timer.setTextColor(Color.parseColor("#ff746b"));
					tv_wind_speed_1.setTextColor(Color.parseColor("#ff746b"));
					tv_timer_1.setTextColor(Color.parseColor("#ff746b"));
					opend_bg.setBackgroundResource(R.drawable.bg_bad);
					imgbtn_open.setBackgroundResource(R.drawable.btn_opened_press_hongse);
					tv_timer_img1.setBackgroundResource(R.drawable.bad_timer);
					tv_timer_img2.setBackgroundResource(R.drawable.bad_timer2);
				}
				// The animations follow the shown text. Timer hours "0" stop the clock. Speed "1",
				// "2" and "3" set fanAnim to 3000, 2000 and 1000 ms; any other text that is not
				// "0" leaves the fan as it was.
				if (tv_timer_1.getText().toString().equals("0")) {
					tv_timer_img2.clearAnimation();
				} else {
					if (timerAnim != null) {
						tv_timer_img2.startAnimation(timerAnim);
					}
				}
				String speedStr = tv_wind_speed_1.getText().toString();
				if (speedStr.equals("0")) {
					img_wind_speed.clearAnimation();
				} else {
					if (fanAnim != null) {
						if (speedStr.equals("1")) {
							fanAnim.setDuration(3000);
							img_wind_speed.startAnimation(fanAnim);
						}
						if (speedStr.equals("2")) {
							fanAnim.setDuration(2000);
							img_wind_speed.startAnimation(fanAnim);
						}
						if (speedStr.equals("3")) {
							fanAnim.setDuration(1000);
							img_wind_speed.startAnimation(fanAnim);
						}
					}
				}
			} catch (Exception e) {
				curSpeed = 1;
				curTimer = 0;
			}
		}
	}

	/**
	 * 调节风速窗口
	 */
	private void initSpeedPopupWindow() {
		View popupView = LayoutInflater.from(this).inflate(
				R.layout.bl_seekbar_layout, null);
		final SeekBar seekBar = (SeekBar) popupView
				.findViewById(R.id.seekbar);
		final Button speed_set = (Button) popupView
				.findViewById(R.id.speed_set);
		final Button speed_cancel = (Button) popupView
				.findViewById(R.id.speed_cancel);
		// Set closes the popup and sends P=<level> only when the chosen level differs from
		// curSpeed. curSpeed is updated when the command is sent, so reopening the popup shows the
		// requested level before the reply (7) arrives.
		speed_set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindowSpeed != null && popupWindowSpeed.isShowing()) {
					popupWindowSpeed.dismiss();
					popupWindowSpeed = null;
				}
				if (curSpeed != popSpeed) {
					StringBuffer sb = new StringBuffer();
					sb.append("LNGXSD&");
					sb.append("A=" + device_id + "&");
					sb.append("P=" + popSpeed + "&");
					Thread thread = new Thread(new UpdateThread(sb.toString(), 7,
							popSpeed + "", 2000));
					thread.start();
					curSpeed = popSpeed;
				}
			}
		});
		speed_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindowSpeed != null && popupWindowSpeed.isShowing()) {
					popupWindowSpeed.dismiss();
					popupWindowSpeed = null;
				}
			}
		});
		final CheckBox cb_1 = (CheckBox) popupView.findViewById(R.id.cb_1);
		final CheckBox cb_2 = (CheckBox) popupView.findViewById(R.id.cb_2);
		final CheckBox cb_3 = (CheckBox) popupView.findViewById(R.id.cb_3);
		// Speed 4 is shown the same as 3. Any other value leaves the bar and the check boxes as
		// inflated.
		switch (curSpeed) {
		case 1:
			cb_1.setChecked(true);
			cb_2.setChecked(false);
			cb_3.setChecked(false);
			seekBar.setProgress(0);
			break;
		case 2:
			cb_1.setChecked(true);
			cb_2.setChecked(true);
			cb_3.setChecked(false);
			seekBar.setProgress(50);
			break;
		case 3:
			cb_1.setChecked(true);
			cb_2.setChecked(true);
			cb_3.setChecked(true);
			seekBar.setProgress(100);
			break;
		case 4:
			cb_1.setChecked(true);
			cb_2.setChecked(true);
			cb_3.setChecked(true);
			seekBar.setProgress(100);
			break;
		}
		popupWindowSpeed = new PopupWindow(popupView,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		popupWindowSpeed.setFocusable(true);
		popupWindowSpeed.setAnimationStyle(R.style.animation);
		// popSpeed starts equal to curSpeed, so pressing Set without moving the bar sends nothing.
		// The setProgress calls above run before the listener is attached, so they do not change
		// popSpeed.
		popSpeed = curSpeed;
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seeks) {
				// On release the bar snaps to the nearest of 0, 50 and 100: 30 snaps to 50 and 80
				// snaps to 100.
				if (seekBar.getProgress() < 25)
					seekBar.setProgress(0);
				else if (seekBar.getProgress() < 75)
					seekBar.setProgress(50);
				else
					seekBar.setProgress(100);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seeks) {
			}

			@Override
			public void onProgressChanged(SeekBar seeks, int progress,
					boolean fromUser) {
				// Progress maps to a level by the same thresholds as the snap, so popSpeed already
				// matches where the bar will land. For example, progress 60 gives level 2.
				if (progress < 25) {
					cb_1.setChecked(true);
					cb_2.setChecked(false);
					cb_3.setChecked(false);
					popSpeed = 1;
				} else if (progress < 75) {
					cb_1.setChecked(true);
					cb_2.setChecked(true);
					cb_3.setChecked(false);
					popSpeed = 2;
				} else {
					cb_1.setChecked(true);
					cb_2.setChecked(true);
					cb_3.setChecked(true);
					popSpeed = 3;
				}

			}
		});
	}

	/**
	 * 设置定时窗口
	 */
	private void initTimePopupWindow() {
		View popupView = LayoutInflater.from(this).inflate(
				R.layout.bl_timer_layout1, null);
		Button timer_set = (Button) popupView.findViewById(R.id.timer_set);
		Button timer_cancel = (Button) popupView
				.findViewById(R.id.timer_cancel);
		timer_set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Here a command goes out only if the popup was still showing. Q=<hours> is sent
				// only when popTimer differs from curTimer, and the reply comes back as 8.
				if (popupWindowTime != null && popupWindowTime.isShowing()) {
					popupWindowTime.dismiss();
					popupWindowTime = null;
					if (curTimer != popTimer) {
						StringBuffer sb = new StringBuffer();
						sb.append("LNGXSD&");
						sb.append("A=" + device_id + "&");
						sb.append("Q=" + popTimer + "&");
						Thread thread = new Thread(new UpdateThread(sb.toString(), 8,
								popTimer + "", 2000));
						thread.start();
						curTimer = popTimer;
					}
				}
			}
		});
		timer_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindowTime != null && popupWindowTime.isShowing()) {
					popupWindowTime.dismiss();
					popupWindowTime = null;
				}
			}
		});

		final Button time_jian = (Button) popupView
				.findViewById(R.id.btn_time_jian);
		final Button time_jia = (Button) popupView
				.findViewById(R.id.btn_time_jia);
		final Gallery gallery = (Gallery) popupView.findViewById(R.id.gallery);

		popTimer = curTimer;
		time_jian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Minus and plus move the gallery one entry, stopping at the first and last
				// entries. The selection listener then updates popTimer.
				if (gallery.getSelectedItemPosition() > 0) {
					gallery.setSelection(gallery.getSelectedItemPosition() - 1);
				}

			}
		});
		time_jia.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (gallery.getSelectedItemPosition() < gallery.getCount() - 1) {
					gallery.setSelection(gallery.getSelectedItemPosition() + 1);
				}

			}
		});

		final TimeAdapter timeAdapter = new TimeAdapter(this, 7, 0);
		gallery.setAdapter(timeAdapter);
		timeAdapter.setOnselection(curTimer);
		// Selects the entry whose hours equal curTimer. A value not in the list, such as 3,
		// matches no entry.
		for (int i = 0; i < timeAdapter.hourList.size(); i++) {
			if (Integer.parseInt(timeAdapter.hourList.get(i)) == curTimer) {
				gallery.setSelection(i);
			}
		}
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// popTimer is the hours text of the chosen entry; for example, position 3 gives 4
				// hours.
				timeAdapter.setSelect(position);
				popTimer = Integer.parseInt(timeAdapter.hourList.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		popupWindowTime = new PopupWindow(popupView, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		popupWindowTime.setFocusable(true);
		popupWindowTime.setAnimationStyle(R.style.animation);
	}

	public void openSpeedPopWindow(View view) {
		// The popup is anchored at the bottom of opend_bg, whichever view was clicked.
		popupWindowSpeed.showAtLocation(opend_bg, Gravity.BOTTOM, 0, 0);
	}

	public void openTimerPopWindow(View view) {
		popupWindowTime.showAtLocation(opend_bg, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Runs on the Timer thread. Each run first posts 310 so a loading dialog shows, then sends one
	 * status query to ip:port, waits up to 3 s for one datagram and posts whatever it has as 1.
	 * The server form is "LNGNUM&<id>&" and the local form is "LNGXSD&A=<id>&Y=1&".
	 */
	private class PollTask extends TimerTask {
		@Override
		public void run() {
			
			Message updatingMsg = new Message();
			updatingMsg.what = 310;
			updateHandler.sendMessage(updatingMsg);
			
			StringBuffer sb = new StringBuffer();
			if (isServer) {
				sb.append("LNGNUM&");
				sb.append(device_id + "&");
			} else {
				sb.append("LNGXSD&");
				sb.append("A=" + device_id + "&");
				sb.append("Y=1&");
			}
			DatagramPacket dp = null;
			try {
				dp = new DatagramPacket(sb.toString().getBytes(), sb.toString()
						.getBytes().length, InetAddress.getByName(ip), port);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 304;
				updateHandler.sendMessage(msg);
				return;
			}

			boolean polling = false;
			try {
				// The send and the receive below are skipped while a command exchange is in flight
				// (isOperation) or within 10 s of the last button press. Without this, a poll
				// reply could be read by the command thread on the shared socket, or the reverse.
				polling = !isOperation && System.currentTimeMillis() - lastOperationTime > 10000;
				if (polling) {
					// The socket is created here if onPause nulled it and no command has recreated
					// it since.
					if (ds != null) {
						ds.send(dp);
					} else {
						ds = new DatagramSocket();
						ds.send(dp);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 304;
				updateHandler.sendMessage(msg);
			}
			// If polling was skipped or the read failed, recvPacket keeps its full 512-byte length
			// of zeros. The text posted as 1 then has no "&" and only clears the loading dialog.
			byte[] recvBuf = new byte[512];
			DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
			try {
				if (ds != null)
					ds.setSoTimeout(3000);
				if (ds != null && polling)
					ds.receive(recvPacket);
			} catch (IOException e) {
				Message msg = new Message();
				msg.what = 304;
				updateHandler.sendMessage(msg);
				Timer timer = new Timer();
				timer.schedule(new PollTask(), 100);
				timer.cancel();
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
	 * Sends one command, then reads up to three datagrams, each with a timeout of delay ms. It
	 * posts the last text read under what, with oldData passed through. In the worst case it
	 * blocks for three timeouts, which is 4500 ms for a toggle.
	 */
	private class UpdateThread implements Runnable {
		private String data;
		private int what;
		private String oldData;
		private int delay;

		public UpdateThread(String data, int what, String oldData, int delay) {
			this.what = what;
			this.data = data;
			this.oldData = oldData;
			this.delay = delay;
		}

		@Override
		public void run() {
			// Marks the exchange so PollTask keeps off the socket. It is cleared on a host lookup
			// failure and after the first read.
			isOperation = true;

			DatagramPacket dp = null;
			try {
				dp = new DatagramPacket(data.getBytes(), data.getBytes().length,
						InetAddress.getByName(ip), port);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				Message msg = new Message();
				msg.what = 304;
				updateHandler.sendMessage(msg);
				isOperation = false;
				return;
			}

			try {
				// The socket is shared with PollTask and is closed and nulled in onPause, so it is
				// recreated here on demand.
				if (ds != null) {
					ds.send(dp);
				} else {
					ds = new DatagramSocket();
					ds.send(dp);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 304;
				updateHandler.sendMessage(msg);
			}
			String recvStr = null;
			for (int i = 0; i < 3; i++) {
				byte[] recvBuf = new byte[1024];
				DatagramPacket recvPacket = new DatagramPacket(recvBuf,
						recvBuf.length);
				try {
					if (ds != null) {
						ds.setSoTimeout(delay);
						ds.receive(recvPacket);
					}
				} catch (IOException e) {
					recvPacket.setLength(0);
				}
				// Cleared after the first read attempt, so PollTask may use the socket during the
				// second and third reads.
				isOperation = false;
				// A read that times out gives an empty text, so the next read is tried. Every
				// handler branch needs "&", so a last empty reply counts as a failure or an
				// offline answer.
				recvStr = new String(recvPacket.getData(), 0,
						recvPacket.getLength());
				System.out.println("opened recv  data:" + recvStr);
				// A query, recognised by "Y" anywhere in the sent text, stops on a reply longer
				// than 50 characters. A command stops on a reply containing "OK".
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
			bundle.putString("oldData", oldData);
			msg.setData(bundle);
			updateHandler.sendMessage(msg);
		}
	}

	/**
	 * Supplies the six hour choices (0, 1, 2, 4, 6 and 8) to the timer gallery. The selected entry
	 * is drawn at 30 sp in the green colour and the others at 20 sp in grey. mSelection is an
	 * index into hourList.
	 */
	class TimeAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<String> hourList = new ArrayList<String>();
		private int mSelection;

		public TimeAdapter(Context context, int size, int initialSelection) {
			hourList.add("0");
			hourList.add("1");
			hourList.add("2");
			hourList.add("4");
			hourList.add("6");
			hourList.add("8");
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return hourList.size();
		}

		public Object getItem(int position) {
			return hourList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the TextView kept in its tag; a new row is inflated and
			// tagged.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();

			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.galley_item_layout, null);
				holder.text = (TextView) convertView.findViewById(R.id.tv_set_time);
				convertView.setTag(holder);
			}
			// position % 6 keeps the index inside the six entries. With getCount returning 6,
			// positions run 0 to 5, so the result equals position.
			holder.text.setText(hourList.get(position % 6));
			if (mSelection != position % 6) {
				holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				holder.text.setTextColor(mContext.getResources().getColor(
						R.color.grey));
			} else {
				holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
				holder.text.setTextColor(mContext.getResources().getColor(
						R.color.greennew));
			}
			return convertView;
		}

		/**
		 * Highlights the entry whose hours equal selection. When nothing matches, mSelection keeps
		 * its value, which starts at 0, the "0" entry.
		 */
		public void setOnselection(int selection) {
			for (int i = 0; i < hourList.size(); i++) {
				if (Integer.parseInt(hourList.get(i)) == selection) {
					mSelection = i % 6;
					notifyDataSetChanged();
				}
			}
		}

		/**
		 * Called from the gallery listener so the highlight follows the current selection.
		 */
		public void setSelect(int position) {
			mSelection = position % 6;
			notifyDataSetChanged();
		}

		class ViewHolder {
			TextView text;
		}
	}
}
