/*
 * Collects a new account's username, password, phone and email, checks them, then registers the
 * account with a server through one UDP request and reply. A click on the register button runs
 * checkInfo on the UI thread, shows a loading dialog and starts RegisterThread. That thread sends
 * the request, waits for the reply and reports the outcome as a numeric message code through
 * RegisterHandler. The handler runs on the UI thread, dismisses the loading dialog, and then
 * either opens LoginActivity or shows a toast. The server address is read once in onCreate from
 * default shared preferences, falling back to Constants.SERVER_IP.
 */
package com.pelvolix.airguard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import java.util.regex.Pattern;

public class RegisterActivity extends Activity implements OnClickListener {

	Button back;
	Button register_button;
	EditText et_register_username, et_register_pwd, et_register_pwdcheck,
			et_register_phone, et_register_email;
	TextView title_text, tv_register_agreement;
	ImageButton btn_register_checkbox;
	/**
	 * Tracks whether the agreement box is ticked; it starts false, and onClick flips it and swaps
	 * the drawable together, so the image always matches this flag.
	 */
	boolean isCheckBoxChecked;
	/**
	 * Built in initView on the UI thread, so messages that RegisterThread sends from its worker
	 * thread are handled on the UI thread's looper.
	 */
	RegisterHandler registerHandler;
	/**
	 * Holds only the loading dialog of the latest registration attempt, which RegisterHandler
	 * dismisses; the agreement dialog in onClick is a separate local variable and is never stored
	 * here.
	 */
	Dialog dialog;
	/**
	 * Host name or IP text that RegisterThread resolves on each attempt; it is read only in
	 * onCreate, so a changed preference applies the next time the activity is created.
	 */
	String server_ip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
		
		//从设置中读取服务器ip
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		server_ip = sp.getString("server", Constants.SERVER_IP);
	}

	private void initView() {
		tv_register_agreement = (TextView) findViewById(R.id.tv_register_agreement);
		// 为文本增加下划线
		tv_register_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_register_agreement.setOnClickListener(this);
		btn_register_checkbox = (ImageButton) findViewById(R.id.btn_register_checkbox);
		isCheckBoxChecked = false;
		btn_register_checkbox.setOnClickListener(this);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(R.string.register);

		back = (Button) findViewById(R.id.operation);
		back.setOnClickListener(this);

		// register
		et_register_username = (EditText) findViewById(R.id.et_register_username);
		et_register_pwd = (EditText) findViewById(R.id.et_register_pwd);
		et_register_pwdcheck = (EditText) findViewById(R.id.et_register_pwdcheck);
		et_register_phone = (EditText) findViewById(R.id.et_register_phone);
		et_register_email = (EditText) findViewById(R.id.et_register_email);
		register_button = (Button) findViewById(R.id.register_button);
		register_button.setOnClickListener(this);

		// The handler keeps only a weak reference to the activity, so a reply still pending does
		// not keep a finished activity in memory.
		registerHandler = new RegisterHandler(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View v) {
		// Each view id is tested on its own rather than with else-if; because the ids differ, at
		// most one branch acts on a click.
		if (v.getId() == btn_register_checkbox.getId()) {
			isCheckBoxChecked = !isCheckBoxChecked;
			if (isCheckBoxChecked) {
				btn_register_checkbox
						.setBackgroundResource(R.drawable.check_press);
			} else {
				btn_register_checkbox
						.setBackgroundResource(R.drawable.check_normal);
			}
		}

		if (v.getId() == tv_register_agreement.getId()) {
			String xieyi = getResources().getString(R.string.xieyi);
			Dialog dialog = MyProgressDialog.createXieyiDialog(
					RegisterActivity.this, xieyi);
			dialog.show();

		}

		if (v.getId() == back.getId()) {
			finish();
		}

		if (v.getId() == register_button.getId()) {
			// Checks run before the agreement check, so invalid input shows its own toast even
			// when the box is unticked.
			if (!checkInfo())
				return;
			if (isCheckBoxChecked) {
				dialog = MyProgressDialog.createLoadingDialog(
						RegisterActivity.this, "正在注册....");
				dialog.show();
				// The trimmed field values are copied into the runnable here, on the UI thread, so
				// edits made while the request is running do not change it.
				Thread registerThread = new Thread(new RegisterThread(
						et_register_username.getText().toString().trim(),
						et_register_pwd.getText().toString().trim(),
						et_register_phone.getText().toString().trim(),
						et_register_email.getText().toString().trim()));
				registerThread.start();
			} else {
				Toast.makeText(RegisterActivity.this, "还未勾选用户协议",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, showing a toast for that
	 * field; it returns true only when every check passes. An empty username fails the first
	 * check, because the pattern needs at least six characters.
	 */
	private boolean checkInfo() {
		boolean result = false;
		// The password and its confirmation reuse this pattern, so they too must be 6 to 12
		// letters, digits or underscores.
		Pattern patternName = Pattern.compile("^[0-9a-zA-Z_]{6,12}$");  //6-12位   字母\数字\下划线
		// Needs 11 digits in all, starting with 13, 15 or 18. For example, 13812345678 matches as
		// 138 followed by eight digits, while a ten-digit number fails.
		Pattern patternPhone = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		// Used with matches(), so the whole string must fit: word, dot or dash characters, an at
		// sign, then one or more labels each followed by a dot, and a final label.
		Pattern pattern = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+",Pattern.CASE_INSENSITIVE);
		String register_username = et_register_username.getText().toString().trim();
		String register_pwd = et_register_pwd.getText().toString().trim();
		String register_pwdcheck = et_register_pwdcheck.getText().toString().trim();
		String register_phone = et_register_phone.getText().toString().trim();
		String register_email = et_register_email.getText().toString().trim();
		if( !patternName.matcher(register_username).matches() ){
			Toast.makeText(RegisterActivity.this,  "用户名必须为6-12位的数字或字母", Toast.LENGTH_LONG).show();
		}
		else if( !patternName.matcher(register_pwd).matches() ){
			Toast.makeText(RegisterActivity.this,  "第一次输入的密码必须为6-12位的数字或字母", Toast.LENGTH_LONG).show();
		}
		else if( !patternName.matcher(register_pwdcheck).matches() ){
			Toast.makeText(RegisterActivity.this,  "第二次输入的密码必须为6-12位的数字或字母", Toast.LENGTH_LONG).show();
		}
		else if( !register_pwd.equals(register_pwdcheck)){
			Toast.makeText(RegisterActivity.this,  "两次输入的密码不一致", Toast.LENGTH_LONG).show();
		}
		else if( !patternPhone.matcher(register_phone).matches() ){
			Toast.makeText(RegisterActivity.this,  "输入的手机号不正确", Toast.LENGTH_LONG).show();
		}
		else if( !pattern.matcher(register_email).matches() ){
			Toast.makeText(RegisterActivity.this,  "输入的邮箱不正确", Toast.LENGTH_LONG).show();
		}
		else{
			result = true;
		}
		return result;
	}

	/**
	 * Static, so it holds no hidden reference to the activity; the weak reference is its only link
	 * to it.
	 */
	static class RegisterHandler extends Handler {
		WeakReference<Activity> mActivityRef;

		RegisterHandler(Activity activity) {
			mActivityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RegisterActivity registerActivity = (RegisterActivity) mActivityRef
					.get();
			// The activity may have been collected since the message was sent.
			if (registerActivity == null) {
				return;
			}
			// The loading dialog is dismissed for every outcome before the result is shown.
			if (registerActivity.dialog != null
					&& registerActivity.dialog.isShowing()) {
				registerActivity.dialog.dismiss();
			}
			if (msg.what == 8) {
				// 注册成功，这里要进行页面的跳转
				Toast.makeText(registerActivity, "注册成功", Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent();
				intent.setClass(registerActivity, LoginActivity.class);
				// Starting the login screen and then finishing means back navigation does not
				// return to the filled-in form.
				registerActivity.startActivity(intent);
				//slide动画
				registerActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				registerActivity.finish();
			} else {
				if (msg.what == 9) {
					Toast.makeText(registerActivity, "用户名已存在",
							Toast.LENGTH_SHORT).show();
				} else {
					// 16 is the server's refusal; 1 to 5 (socket, address, send, no reply, a reply
					// without "&") and 0 (any other reply) fail the same way.
					Toast.makeText(registerActivity, "注册失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Runs off the UI thread because the socket calls block. It touches no views and reports only
	 * through registerHandler, with msg.what as its single output.
	 */
	private class RegisterThread implements Runnable {
		private String name;
		private String pwd;
		private String phone;
		private String email;

		public RegisterThread(String name, String pwd, String phone, String email) {
			this.name = name;
			this.pwd = pwd;
			this.phone = phone;
			this.email = email;
		}

		@Override
		public void run() {
			// One Message is sent exactly once on every path; each early return sets its own
			// failure code first.
			Message msg = new Message();

			DatagramSocket client;
			try {
				client = new DatagramSocket();
			} catch (SocketException e) {
				e.printStackTrace();
				msg.what = 1;
				registerHandler.sendMessage(msg);
				return;
			}

			// The request is LNGREG followed by the four fields, each ending in &. None of the
			// checkInfo patterns allow &, so the separators stay unambiguous.
			String sendStr = "LNGREG&" + name + "&" + pwd + "&" + phone + "&" + email
					+ "&";
			byte[] sendBuf = sendStr.getBytes();
			InetAddress addr;
			try {
				addr = InetAddress.getByName(server_ip);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				msg.what = 2;
				registerHandler.sendMessage(msg);
				if (client != null)
					client.close();
				return;
			}
			DatagramPacket sendPacket = new DatagramPacket(sendBuf,
					sendBuf.length, addr, Constants.SERVER_PORT);

			try {
				client.send(sendPacket);
			} catch (IOException e) {
				e.printStackTrace();
				msg.what = 3;
				registerHandler.sendMessage(msg);
				if (client != null)
					client.close();
				return;
			}

			// receive cuts any reply longer than 100 bytes down to that length.
			byte[] recvBuf = new byte[100];
			DatagramPacket recvPacket = new DatagramPacket(recvBuf,
					recvBuf.length);
			try {
				// receive waits at most 3000 ms. A timeout throws SocketTimeoutException, which is
				// an IOException, so it ends as code 4.
				client.setSoTimeout(3000);
				client.receive(recvPacket);
			} catch (IOException e) {
				e.printStackTrace();
				msg.what = 4;
				registerHandler.sendMessage(msg);
				if (client != null)
					client.close();
				return;
			}

			String recvStr = new String(recvPacket.getData(), 0, recvPacket
					.getLength());
			System.out.println("register:" + recvStr);
			if (recvStr == null || !recvStr.contains("&")) {
				msg.what = 5;
			} else {
				// split drops trailing empty strings, so both LNGREG&2 and LNGREG&2& give two
				// parts. A reply such as LNGREG&2&x gives three parts and leaves the code at 0.
				String res[] = recvStr.split("&");
				// LNGREG 为注册指令
				if (res.length == 2 && res[0].equals("LNGREG")) {
					if (res[1].equals("1")) {// 用户名已存在
						msg.what = 9;
					}
					if (res[1].equals("2")) {// 注册成功
						msg.what = 8;
					}
					// A second part other than 1, 2 or 3 leaves msg.what at its default of 0.
					if(res[1].equals("3")){
						msg.what = 16;
					}
				}
			}

			// The socket is closed after the message is queued; the handler acts on it later on
			// the UI thread.
			registerHandler.sendMessage(msg);
			if (client != null)
				client.close();
		}

	}
}
