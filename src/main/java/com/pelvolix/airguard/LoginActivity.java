/*
 * Logs a user in over UDP. A click checks the fields, shows a loading dialog and starts a
 * LoginThread, which sends one request to the server address from the default preferences and
 * waits up to 3 s for a reply. The thread always posts exactly one Message to LoginHandler. The
 * handler runs on the main thread, dismisses the dialog, and then either stores the user and opens
 * the device list or shows an error toast. The handler holds the activity only through a
 * WeakReference, so an answer that arrives after the screen is gone is dropped.
 */
package com.pelvolix.airguard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvolix.airguard.constants.Constants;
import com.pelvolix.airguard.util.MyProgressDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The launcher screen. Sends "LNGLOG&<name>&<pwd>&" to the server; on "LNGLOG&1" the name is saved
 * as "name" in the "user" preferences, which the device screens read, and the device list opens.
 */
public class LoginActivity extends Activity implements OnClickListener {

	EditText username_edit, password_edit;
	Button login_button;
	TextView register_link, server_set;
	/**
	 * Created in onCreate on the main thread, so its messages are handled there, where views and
	 * dialogs may be touched.
	 */
	LoginHandler loginHandler;
	/**
	 * Shown while a login request is out. The handler dismisses it before it acts on the answer.
	 */
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		username_edit = (EditText) findViewById(R.id.username_edit);
		password_edit = (EditText) findViewById(R.id.password_edit);
		login_button = (Button) findViewById(R.id.login_button);
		login_button.setOnClickListener(this);
		register_link = (TextView) findViewById(R.id.register_link);
		register_link.setOnClickListener(this);
		server_set = (TextView) findViewById(R.id.server_set);
		server_set.setOnClickListener(this);
		loginHandler = new LoginHandler(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == register_link.getId()) {
			startActivity(new Intent(this, RegisterActivity.class));
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		if (v.getId() == server_set.getId()) {
			startActivity(new Intent(this, SettingActivity.class));
		}
		if (v.getId() == login_button.getId()) {
			String name = username_edit.getText().toString().trim();
			String pwd = password_edit.getText().toString().trim();
			// Both fields are trimmed before this check, so input of only spaces is refused and no
			// request is sent.
			if (name.length() == 0 || pwd.length() == 0) {
				Toast.makeText(this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			dialog = MyProgressDialog.createLoadingDialog(this,
					getString(R.string.login_status_logging_in));
			dialog.show();
			// Read at each attempt, so a server changed in the settings screen takes effect.
			String server_ip = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("server", Constants.SERVER_IP);
			// The socket work runs on its own thread because Android refuses network I/O on the
			// main thread.
			new Thread(new LoginThread(server_ip, name, pwd)).start();
		}
	}

	/**
	 * what 1: logged in, 2: wrong name or password, 3: no answer from the server.
	 */
	static class LoginHandler extends Handler {
		WeakReference<Activity> mActivityRef;

		LoginHandler(Activity activity) {
			mActivityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity loginActivity = (LoginActivity) mActivityRef.get();
			// The activity may have been collected since the message was sent.
			if (loginActivity == null) {
				return;
			}
			if (loginActivity.dialog != null && loginActivity.dialog.isShowing()) {
				loginActivity.dialog.dismiss();
			}
			// The name comes from the message bundle, not from the field, so it is exactly the
			// name that was sent to the server.
			if (msg.what == 1) {
				loginActivity.getSharedPreferences("user", MODE_PRIVATE).edit()
						.putString("name", msg.getData().getString("name")).commit();
				loginActivity.startActivity(new Intent(loginActivity, DeviceManageActivity.class));
				loginActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				// Finishing removes the login screen, so back from the device list does not return
				// to it.
				loginActivity.finish();
			} else if (msg.what == 2) {
				Toast.makeText(loginActivity, "用户名或密码错误", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(loginActivity, "连接服务器失败，请稍候再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * A non-static inner class, so run() can reach the activity's loginHandler.
	 */
	private class LoginThread implements Runnable {
		private final String server_ip, name, pwd;

		LoginThread(String server_ip, String name, String pwd) {
			this.server_ip = server_ip;
			this.name = name;
			this.pwd = pwd;
		}

		@Override
		public void run() {
			Message msg = new Message();
			// Starts as 3 (no answer), so an exception, a timeout or a reply of the wrong shape
			// all end as the connection-failure toast. Only a well-formed LNGLOG reply changes it.
			msg.what = 3;
			msg.getData().putString("name", name);
			try (DatagramSocket client = new DatagramSocket()) {
				// Fields are joined by '&' with a trailing '&'. For example, name "u1" and
				// password "pw" give "LNGLOG&u1&pw&".
				byte[] sendBuf = ("LNGLOG&" + name + "&" + pwd + "&").getBytes();
				client.send(new DatagramPacket(sendBuf, sendBuf.length,
						InetAddress.getByName(server_ip), Constants.SERVER_PORT));
				// DatagramPacket truncates a longer reply to these 100 bytes.
				byte[] recvBuf = new byte[100];
				DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
				// The timeout applies to the receive below. After 3 s it throws
				// SocketTimeoutException, an IOException, which is caught and leaves what at 3.
				client.setSoTimeout(3000);
				client.receive(recvPacket);
				// For example, "LNGLOG&1" splits into ["LNGLOG", "1"] and gives 1. "LNGLOG&0"
				// gives 2. A reply with any other first field keeps 3.
				String[] res = new String(recvBuf, 0, recvPacket.getLength()).split("&");
				if (res.length >= 2 && res[0].equals("LNGLOG")) {
					msg.what = res[1].equals("1") ? 1 : 2;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Sent after try-with-resources has closed the socket, exactly once per attempt,
			// whatever happened above.
			loginHandler.sendMessage(msg);
		}
	}
}
