/*
 * Drives the second step of adding a device: it pushes the phone's Wi-Fi name and password to the
 * device through SmartLinkManipulator, then reports the device to the server over UDP. A click on
 * the start button shows a loading dialog and starts configuration. The library's callbacks post
 * their UI work through addHandler, and onConnectOk starts AddThread. AddThread sends the user
 * name and device id, waits for one reply and turns every outcome into a Message. AddHandler
 * dismisses the dialog and, from the message code, opens the device management or device add
 * screen. The socket and Wi-Fi receiver exist only between onResume and onPause.
 */
package com.pelvolix.airguard;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;
import com.pelvolix.airguard.constants.Constants;
import com.pelvolix.airguard.util.MyProgressDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * 该类设置连接设备的wifi信息，将用户名与设备id发送至服务器， 如果服务器发回“添加成功”消息，则进入设备管理页面，同时关闭当前页面,否则返回添加页面。
 */
public class DeviceAddWifiInfoActivity extends Activity implements
		OnClickListener {
	// 用于记录是否按压了checkbox按钮
	boolean isCheckBoxChecked;
	// 返回按钮
	Button operation;
	// 开始配置按钮
	Button btn_start_operation;
	// 用于显示wifi密码的checkbox
	ImageButton btn_device_checkbox;
	// 显示"显示密码"的textview
	TextView tv_show_pwd;
	// 顶部显示”添加设备“的title
	TextView title_text;
	// wifi连接状态广播接收器
	WifiReceiver wifiReceiver;
	// 请输入Wifi名称的输入框
	EditText wifi_name;
	// 请输入Wifi密码的输入框
	EditText wifi_pwd;
	// 与服务器通信的udp套接字
	DatagramSocket client = null;
	// 用户名
	String userName;
	// 设备ID
	String device_id;
	// 服务器地址
	String server_ip;
	// 进度对话框
	Dialog dialog;
	// smartlink配置接口
	SmartLinkManipulator sm;
	// 用于接收添加设备UDP消息的handler
	AddHandler addHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView sets device_id and userName, and server_ip is read after it. AddThread reads
		// all three only later, when it builds its packet.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_add_wifi);
		// 初始化view
		initView();
		// 获取服务器地址
		server_ip = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("server", Constants.SERVER_IP);
	}

	// 初始化view
	private void initView() {
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(R.string.device_add);
		operation = (Button) findViewById(R.id.operation);
		operation.setOnClickListener(this);
		tv_show_pwd = (TextView) findViewById(R.id.tv_show_pwd);
		tv_show_pwd.setOnClickListener(this);
		btn_start_operation = (Button) findViewById(R.id.btn_start_operation);
		btn_start_operation.setOnClickListener(this);
		wifi_name = (EditText) findViewById(R.id.et_wifi_name);
		wifi_pwd = (EditText) findViewById(R.id.et_wifi_pwd);
		btn_device_checkbox = (ImageButton) findViewById(R.id.btn_device_checkbox);
		// false keeps the password masked. Each click on the box or on its label flips this flag
		// in onClick.
		isCheckBoxChecked = false;
		btn_device_checkbox.setOnClickListener(this);
		// The handler is built here on the main thread, so its no-argument constructor binds it to
		// the main looper. That makes it the one route by which callbacks and AddThread reach the
		// views.
		addHandler = new AddHandler(this);
		wifiReceiver = new WifiReceiver();
		// 获取wifiSSID号
		wifi_name.setText(getSSid());
		// 获取跳转传入的设备id和保存的用户名
		Intent intent = getIntent();
		// The launching intent must carry extras holding device_id. The user name falls back to a
		// fixed default when none was stored.
		device_id = intent.getExtras().getString("device_id");
		userName = getApplicationContext().getSharedPreferences("user", MODE_PRIVATE)
				.getString("name", "test123");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View v) {
		// The three checks are separate ifs, but each compares against a different view's id, so
		// one click runs at most one branch.
		if (v.getId() == operation.getId()) {
			this.finish();
		}
		if (v.getId() == btn_device_checkbox.getId()
				|| v.getId() == tv_show_pwd.getId()) {
			isCheckBoxChecked = !isCheckBoxChecked;
			if (isCheckBoxChecked) {
				btn_device_checkbox.setBackgroundResource(R.drawable.check_press);
				// TYPE_CLASS_TEXT alone shows the characters. The else branch adds
				// TYPE_TEXT_VARIATION_PASSWORD to mask them again.
				wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				btn_device_checkbox
						.setBackgroundResource(R.drawable.check_normal);
				wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
		if (v.getId() == btn_start_operation.getId()) {
			// 如果点击了开始配置按钮，首先开启进度对话框，按照ssid和pwd配置设备，然后开启新线程通知服务器
			dialog = MyProgressDialog
					.createLoadingDialog(this, "正在配置....");
			dialog.show();
			// Both fields are trimmed before use. The dialog stays up until onConnectTimeOut or a
			// handler message dismisses it.
			sm = SmartLinkManipulator.getInstence(this);
			sm.setConnection(wifi_name.getText().toString().trim(), wifi_pwd
					.getText().toString().trim());
			sm.Startconnection(callback);
		}
	}

	// 获取当前连接的wifi名称
	private String getSSid() {
		// Stays empty when the SSID is not wrapped in quotes, so the user then has to type the
		// name.
		String ssid = "";
		WifiManager wm = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				String rawSsid = wi.getSSID();
				// For example, a raw value of "HomeNet" with its quotes becomes HomeNet. A raw
				// value of just two quotes fails the length check and yields the empty string.
				if (rawSsid.length() > 2 && rawSsid.charAt(0) == '"'
						&& rawSsid.charAt(rawSsid.length() - 1) == '"') {
					return rawSsid.substring(1, rawSsid.length() - 1);
				}
			}
		} else {
			// The start button is disabled here. Only WifiReceiver enables it again, on a
			// CONNECTED broadcast.
			Toast.makeText(getApplicationContext(), "当前未连接WIFI，请连接后再试！",
					Toast.LENGTH_LONG).show();
			btn_start_operation.setEnabled(false);
		}
		return ssid;
	}

	/**
	 * 匿名内部类，进行设备配置，当配置成功后开启线程通知服务器
	 */
	SmartLinkManipulator.ConnectCallBack callback = new SmartLinkManipulator.ConnectCallBack() {
		// 当配置超时未成功后，取消配置API对话框，弹出提示信息
		@Override
		public void onConnectTimeOut() {
			// Posting to addHandler runs the dismissal and toast on the main thread, where the
			// handler was created.
			addHandler.post(new Runnable() {

				@Override
				public void run() {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					Toast.makeText(DeviceAddWifiInfoActivity.this,
							"密码错误或连接超时，请重新设置,", Toast.LENGTH_SHORT).show();
				}

			});

		}

		// 当配置成功后，提示信息
		@Override
		public void onConnect(ModuleInfo mi) {
			// Only a toast: the dialog is left showing, since it is dismissed only on timeout or
			// by a handler message.
			addHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(DeviceAddWifiInfoActivity.this,
							"配置成功，请稍等进入设备管理", Toast.LENGTH_SHORT).show();
				}

			});

		}

		// 当确定配置完成后，提示信息并开启线程通知服务器
		@Override
		public void onConnectOk() {
			// 以下代码不能放到run外面，因为ui的显示等操作必须要在主线程中进行
			addHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(DeviceAddWifiInfoActivity.this,
							"配置完成,正在添加到该用户,稍候进入设备管理界面", Toast.LENGTH_SHORT)
							.show();
					// 通知服务器的线程
					Thread addThread = new Thread(new AddThread());
					// AddThread blocks on DNS lookup, send and receive, so it gets its own thread
					// instead of running inside this main-thread Runnable.
					addThread.start();
				}

			});
		}

	};

	/**
	 * 继承Handler，静态内部类，避免内存泄露的问题 首先销毁进度条对话框，然后根据返回消息进行相应的操作
	 */
	static class AddHandler extends Handler {
		/**
		 * Weak, so a message still queued does not keep a finished activity in memory.
		 */
		WeakReference<Activity> mActivityRef;

		AddHandler(Activity activity) {
			mActivityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			// The constructor accepts any Activity, but this cast needs an instance of
			// DeviceAddWifiInfoActivity.
			DeviceAddWifiInfoActivity addActivity = (DeviceAddWifiInfoActivity) mActivityRef
					.get();
			// The activity may have been collected since the message was sent.
			if (addActivity == null) {
				return;
			}
			// 当线程连接服务器发送消息后，首先销毁对话框
			if (addActivity.dialog != null && addActivity.dialog.isShowing()) {
				addActivity.dialog.dismiss();
			}
			// 跳转至设备管理界面
			if (msg.what == 1) {
				// Code 1 opens device management directly without reading any payload.
				Intent intent = new Intent();
				intent.setClass(addActivity, DeviceManageActivity.class);
				addActivity.startActivity(intent);
				addActivity.overridePendingTransition(R.anim.slide_in,
						R.anim.slide_out);
				addActivity.finish();
			} else if (msg.what == 2) {// 设备添加返回消息的处理
				String res = msg.getData().getString("recvStr");// 返回的结果
				// A reply such as ADD&3 splits into ["ADD", "3"], so index 1 picks the branch
				// below. A reply without "&", or with another code, only dismisses the dialog and
				// leaves this screen open.
				if (res != null && res.contains("&")) {
					String[] ress = res.split("&");
					if (ress[1].equals("1")) {
						// 设备添加成功，提示信息并且转至设备管理界面
						Toast.makeText(addActivity, "添加成功", Toast.LENGTH_LONG)
								.show();
						Intent intent = new Intent();
						intent.setClass(addActivity,
								DeviceManageActivity.class);
						addActivity.startActivity(intent);
						addActivity.overridePendingTransition(
								R.anim.slide_in, R.anim.slide_out);
						addActivity.finish();
					}
					if (ress[1].equals("2")) {
						// 设备添加失败后转至设备添加界面
						Toast.makeText(addActivity, "添加失败，请重新配置添加",
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent();
						intent.setClass(addActivity, DeviceAddActivity.class);
						addActivity.startActivity(intent);
						addActivity.overridePendingTransition(
								R.anim.slide_in, R.anim.slide_out);
						addActivity.finish();
					}
					if (ress[1].equals("3")) {
						// 设备已被添加，转至设备管理界面
						Toast.makeText(addActivity, "该设备已被添加",
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent();
						intent.setClass(addActivity,
								DeviceManageActivity.class);
						addActivity.startActivity(intent);
						addActivity.overridePendingTransition(
								R.anim.slide_in, R.anim.slide_out);
						addActivity.finish();
					}
				}
			} else {// 所有其他连接错误返回添加设备页面
				// Covers the failure codes 3 (socket creation), 4 (host lookup), 5 (send) and 6
				// (receive or timeout), all of which return to the add screen.
				Toast.makeText(addActivity, "添加失败，请重新配置添加",
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.setClass(addActivity,
						DeviceAddActivity.class);
				addActivity.startActivity(intent);
				addActivity.overridePendingTransition(R.anim.slide_in,
						R.anim.slide_out);
				addActivity.finish();
			}
		}

	}

	/**
	 * 用于通知服务器设备配置已完成，向服务器发送用户名+id的字符串， 之后接收服务器发送的消息内容，判断业务结果
	 */
	private class AddThread implements Runnable {

		@Override
		public void run() {
			// 组装发送给服务器的消息
			String sendStr = "LNGADD&" + userName + "&" + device_id + "&";
			// With user u1 and device d7, the payload is LNGADD&u1&d7&, encoded in the platform's
			// default charset.
			byte[] sendBuf = sendStr.getBytes();
			InetAddress addr = null;
			// 服务器ip地址
			try {
				// Name resolution happens on this background thread. If it fails, code 4 is sent
				// and no packet goes out.
				addr = InetAddress.getByName(server_ip);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				addHandler.sendMessage(msg);
				return;
			}
			int port = Constants.SERVER_PORT;
			// 创建一个发包裹
			DatagramPacket sendPacket = new DatagramPacket(sendBuf,
					sendBuf.length, addr, port);
			// onPause closes and nulls the socket; with none open the add fails.
			DatagramSocket client = DeviceAddWifiInfoActivity.this.client;
			try {// 发送包裹
				// The socket is read from the field once into a local, so the null check, send and
				// receive all use the same reference even if onPause clears the field meanwhile.
				if (client == null) {
					throw new SocketException("Socket is closed");
				}
				client.send(sendPacket);
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = new Message();
				// Any send failure, including the missing socket thrown just above, becomes code
				// 5.
				msg.what = 5;
				addHandler.sendMessage(msg);
				return;
			}
			// 创建接收包的容器
			byte[] recvBuf = new byte[512];
			// A reply longer than 512 bytes is truncated to fit the buffer.
			DatagramPacket recvPacket = new DatagramPacket(recvBuf,
					recvBuf.length);
			try {
				// receive waits at most 1000 ms. A timeout throws SocketTimeoutException, which is
				// an IOException, so it ends as code 6.
				client.setSoTimeout(1000);
				// 等待服务器传回的包
				client.receive(recvPacket);
			} catch (IOException e) {
				Message msg = new Message();
				msg.what = 6;
				addHandler.sendMessage(msg);
				return;
			}
			// 取出数据
			String recvStr = new String(recvPacket.getData(), 0,
					recvPacket.getLength());
			// 使用handler更新ui线程的显示
			Message msg = new Message();
			// The text travels in the bundle under recvStr, the key that handleMessage reads back.
			msg.what = 2;
			Bundle bundle = new Bundle();
			bundle.putString("recvStr", recvStr);
			msg.setData(bundle);
			addHandler.sendMessage(msg);
		}
	};

	// 注册wifi状态广播接收器，并创建与服务器通信的udp套接字
	@Override
	protected void onResume() {
		// The registration here is paired with unregisterReceiver in onPause, so each resume and
		// pause stays balanced.
		super.onResume();
		// 广播接收器的过滤器
		IntentFilter filter = new IntentFilter();
		// 添加接收网络连接状态改变的Action
		filter.addAction("android.net.wifi.STATE_CHANGE");
		// 注册广播接收器
		this.registerReceiver(wifiReceiver, filter);
		// The socket is created on every resume and closed and nulled on every pause. AddThread
		// therefore uses whichever socket is open at send time.
		if (client == null) {
			try {
				// On failure, code 3 makes the handler show an error and go back to the add
				// screen.
				client = new DatagramSocket();
			} catch (SocketException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				addHandler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must match the register in onResume; unregistering a receiver that is not registered
		// throws.
		this.unregisterReceiver(wifiReceiver);
		// 关闭套接字
		if (client != null) {
			client.close();
			client = null;
		}
	}

	// 该广播接收器用于监听手机是否连接wifi,如果连接则启动设备配置的开始按钮
	private class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NETWORK_STATE_CHANGED_ACTION is the same android.net.wifi.STATE_CHANGE string that
			// onResume filters on.
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
					.getAction())) {
				Parcelable parcelableExtra = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (null != parcelableExtra) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					State state = networkInfo.getState();
					boolean isConnected = state == State.CONNECTED;
					if (isConnected) {
						// Only ever enables the button; a later non-connected state leaves it as
						// it is.
						btn_start_operation.setEnabled(true);
					}
				}
			}
		}
	}
}
