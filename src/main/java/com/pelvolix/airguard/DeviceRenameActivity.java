/*
 * Lets the user rename one purifier, whose current name and id arrive as the intent extras
 * "device_name" and "device_id". Submitting a valid name shows a loading dialog and starts
 * RenameThread, which sends "LNGRNM&<user>&<id>&<name>&" to the configured UDP server. It uses the
 * socket that onResume opens and onPause closes. The result comes back through RenameHandler on
 * the main thread: a second reply field of "1" shows success and closes the screen, and other
 * outcomes show a failure toast.
 */
package com.pelvolix.airguard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvolix.airguard.constants.Constants;
import com.pelvolix.airguard.util.MyProgressDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class DeviceRenameActivity extends Activity implements View.OnClickListener {

	TextView title_text, et_rename_number;
	Button operation, btn_rename;
	EditText et_rename_name;
	ImageView img_rename_lock;

	boolean isLocked;
	/**
	 * device_id is fixed by the intent and goes unchanged into the request; device_name only fills
	 * the edit field.
	 */
	String device_name, device_id, userName, server_ip;
	
	RenameHandler renameHandler;

	Dialog dialog;
	/**
	 * Open only between onResume and onPause; RenameThread treats null as a failed send.
	 */
	DatagramSocket client = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_rename);

		initView();
		server_ip = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("server", Constants.SERVER_IP);
	}

	private void initView() {
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText("修改名称");

		operation = (Button) findViewById(R.id.operation);
		operation.setOnClickListener(this);

		img_rename_lock = (ImageView) findViewById(R.id.img_rename_lock);
		img_rename_lock.setOnClickListener(this);

		isLocked = false;

		Intent intent = getIntent();
		// getExtras() must return a bundle, so the activity has to be started with extras.
		device_name = intent.getExtras().getString("device_name");
		device_id = intent.getExtras().getString("device_id");

		et_rename_name = (EditText) findViewById(R.id.et_rename_name);
		et_rename_number = (TextView) findViewById(R.id.et_rename_number);
		et_rename_name.setText(device_name);
		et_rename_number.setText(device_id);

		btn_rename = (Button) findViewById(R.id.btn_rename);
		btn_rename.setOnClickListener(this);
		
		renameHandler = new RenameHandler(this);
		userName = getApplicationContext()
				.getSharedPreferences("user",
						Context.MODE_PRIVATE)
				.getString("name", "test123");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View v) {
		// The operation button closes the screen without sending anything.
		if (v.getId() == operation.getId()) {
			finish();
		}

		if (v.getId() == img_rename_lock.getId()) {
			// Each tap flips isLocked and swaps the icon: "off" while locked, "on" while unlocked.
			isLocked = !isLocked;
			if (isLocked) {
				img_rename_lock.setBackgroundResource(R.drawable.off);
			} else {
				img_rename_lock.setBackgroundResource(R.drawable.on);
			}
		}

		// 提交修改
		if (v.getId() == btn_rename.getId()) {
			String name = et_rename_name.getText().toString().trim();
			// The trimmed name must not be empty, nor hold the request's field separator "&". Such
			// a name shows a toast and sends no request.
			if (name.contains("&")) {
				Toast.makeText(this, "名称不能包含&，请重新提交", Toast.LENGTH_LONG).show();
			} else if (name.length() > 0) {
				dialog = MyProgressDialog.createLoadingDialog(
						this, "正在提交....");
				dialog.show();
				new Thread(new RenameThread()).start();
			} else {
				Toast.makeText(this, "名称不能为空，请重新提交", Toast.LENGTH_LONG)
						.show();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// A socket that fails to open posts code 3, which the handler shows as a failed rename.
		if (client == null) {
			try {
				client = new DatagramSocket();
			} catch (SocketException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				renameHandler.sendMessage(msg);
			}

		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (client != null) {
			client.close();
			client = null;
		}
	}

	/**
	 * Created in initView on the main thread, so it runs there; the weak reference lets a late
	 * reply arrive after the activity is gone.
	 */
	static class RenameHandler extends Handler{
		WeakReference<Activity> mActivityRef;

		RenameHandler(Activity activity) {

			mActivityRef = new WeakReference<Activity>(activity);

		}

		@Override
		public void handleMessage(android.os.Message msg) {
			DeviceRenameActivity renameActivity = (DeviceRenameActivity) mActivityRef
					.get();
			// The activity may have been collected since the message was sent.
			if (renameActivity == null) {
				return;
			}
			// Every outcome, success or failure, first closes the submit dialog.
			if ((renameActivity.dialog != null)
					&& renameActivity.dialog.isShowing()) {
				renameActivity.dialog.dismiss();
			}
			// Only code 2 carries a reply, such as "x&1&", whose second field "1" means success.
			// Codes 3 to 6 come from opening the socket, resolving the host, sending and
			// receiving, and all show the same failure toast.
			if (msg.what == 2) {
				String res = msg.getData().getString("recvStr");
				// A reply without "&" closes the dialog and shows no toast.
				if (res != null && res.contains("&")) {
					String ress[] = res.split("&");
					if (ress[1].equals("1")) {
						Toast.makeText(renameActivity, "修改成功", Toast.LENGTH_SHORT)
								.show();
						renameActivity.finish();
					} else {
						Toast.makeText(renameActivity, "修改失败，请重新提交",
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(renameActivity, "修改失败，请重新提交", Toast.LENGTH_LONG)
						.show();
			}
		};
	}
	
	private class RenameThread implements Runnable {
		@Override
		public void run() {
			// The name is read again and trimmed from the field on this worker thread rather than
			// passed in from onClick.
			String sendStr = "LNGRNM&" + userName + "&" + device_id + "&"
					+ et_rename_name.getText().toString().trim() + "&";
			byte[] sendBuf = sendStr.getBytes();
			InetAddress addr;
			try {
				addr = InetAddress.getByName(server_ip);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				renameHandler.sendMessage(msg);
				return;
			}
			int port = Constants.SERVER_PORT;
			DatagramPacket sendPacket = new DatagramPacket(sendBuf,
					sendBuf.length, addr, port);
			// onPause closes and nulls the socket; with none open the rename fails.
			DatagramSocket client = DeviceRenameActivity.this.client;
			try {
				if (client == null) {
					throw new SocketException("Socket is closed");
				}
				client.send(sendPacket);
				System.out.println("rename send----->" + sendStr);
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 5;
				renameHandler.sendMessage(msg);
				return;
			}

			byte[] recvBuf = new byte[512];
			DatagramPacket recvPacket = new DatagramPacket(recvBuf,
					recvBuf.length);
			try {
				// Waits up to 1 s for a reply of at most 512 bytes; a timeout or a closed socket
				// posts code 6.
				client.setSoTimeout(1 * 1000);
				client.receive(recvPacket);
			} catch (IOException e) {
				System.out.println("recv  timeout");
				Message msg = new Message();
				msg.what = 6;
				renameHandler.sendMessage(msg);
				return;
			}
			String recvStr = new String(recvPacket.getData(), 0,
					recvPacket.getLength());
			System.out.println(recvPacket.getAddress().toString());
			System.out.println("rename recv----->" + recvStr);

			Message msg = new Message();
			// Code 2 hands the raw reply to the handler, which decides success from its second
			// field.
			msg.what = 2;
			Bundle bundle = new Bundle();
			bundle.putString("recvStr", recvStr);
			msg.setData(bundle);
			renameHandler.sendMessage(msg);

		}
	}
	
}
