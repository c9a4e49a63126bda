/*
 * Shows the readings of one Device passed in as the serializable extra "device", and turns three
 * filter counters into remaining values by subtracting each reported number from a constant.
 * Clicking the website or phone views, or their labels, hands the displayed text to the browser or
 * dialer, and the button closes the screen.
 */
package com.pelvolix.airguard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvolix.airguard.bean.Device;
import com.pelvolix.airguard.constants.Constants;

public class DeviceInfoActivity extends Activity implements View.OnClickListener {
	TextView tv_fenchengwuranzhishu;
	TextView tv_yiweiwuranzhishu;
	TextView tv_shineiwendu;
	TextView tv_shineishidu;
	TextView tv_goumaiwangzhan;
	// 购买网站文字
	TextView tv_goumaiwangzhan_text;
	TextView tv_fuwudianhua;
	// 服务电话文字
	TextView tv_fuwudianhua_text;
	TextView tv_hepa;
	// 活性炭
	TextView tv_hxt;
	TextView tv_clw;

	Button dinfo_operation;
	/**
	 * Null when the intent carries no "device" extra, and then every view keeps its layout text.
	 */
	Device item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_info);
		dinfo_operation = (Button) findViewById(R.id.dinfo_operation);
		dinfo_operation.setOnClickListener(this);
		tv_fenchengwuranzhishu = (TextView) findViewById(R.id.tv_fenchengwuranzhishu);
		tv_yiweiwuranzhishu = (TextView) findViewById(R.id.tv_yiweiwuranzhishu);
		tv_shineiwendu = (TextView) findViewById(R.id.tv_shineiwendu);
		tv_shineishidu = (TextView) findViewById(R.id.tv_shineishidu);
		tv_goumaiwangzhan = (TextView) findViewById(R.id.tv_goumaiwangzhan);
		tv_goumaiwangzhan_text = (TextView) findViewById(R.id.tv_goumaiwangzhan_text);
		// setFlags replaces the paint's existing flags with the underline flag alone.
		tv_goumaiwangzhan.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_goumaiwangzhan.setOnClickListener(this);
		tv_goumaiwangzhan_text.setOnClickListener(this);
		tv_fuwudianhua = (TextView) findViewById(R.id.tv_fuwudianhua);
		tv_fuwudianhua_text = (TextView) findViewById(R.id.tv_fuwudianhua_text);
		tv_fuwudianhua.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_fuwudianhua.setOnClickListener(this);
		tv_fuwudianhua_text.setOnClickListener(this);
		tv_hepa = (TextView) findViewById(R.id.tv_hepa);
		tv_hxt = (TextView) findViewById(R.id.tv_hxt);
		tv_clw = (TextView) findViewById(R.id.tv_clw);

		Intent intent = getIntent();
		item = (Device) intent.getSerializableExtra("device");
		if (item != null) {
			tv_fenchengwuranzhishu.setText(item.getAirIndex());
			tv_yiweiwuranzhishu.setText(item.getOdorIndex());
			tv_shineiwendu.setText(item.getTemperature());
			tv_shineishidu.setText(item.getHumidity());
			String hepa = item.getHepa();
			try {
				// The shown value is the constant minus the reported count. A report of "120"
				// shows Constants.HEPA − 120. A null or non-numeric report makes parseInt throw,
				// and the full constant is shown.
				tv_hepa.setText(Constants.HEPA - Integer.parseInt(hepa) + "");
			} catch (Exception e) {
				tv_hepa.setText(Constants.HEPA + "");
			}
			String hxt = item.getHxd();
			try {
				// Same rule with Constants.HXT: the constant minus the reported count, or the full
				// constant when the report does not parse.
				tv_hxt.setText(Constants.HXT - Integer.parseInt(hxt) + "");
			} catch (Exception e) {
				tv_hxt.setText(Constants.HXT + "");
			}
			String cl = item.getClw();
			try {
				// Same rule with Constants.CLW.
				tv_clw.setText(Constants.CLW - Integer.parseInt(cl) + "");
			} catch (Exception e) {
				tv_clw.setText(Constants.CLW + "");
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View v) {
		// The checks are separate ifs, not else-ifs. A view matches at most one of them in
		// practice, since the ids differ.
		if (v.getId() == dinfo_operation.getId()) {
			finish();
		}
		if (v.getId() == tv_goumaiwangzhan.getId() || v.getId() == tv_goumaiwangzhan_text.getId()) {
			Uri uri = Uri.parse("http://" + tv_goumaiwangzhan.getText().toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
		if (v.getId() == tv_fuwudianhua.getId() || v.getId() == tv_fuwudianhua_text.getId()) {
			// ACTION_DIAL only opens the dialer with the number filled in. No call is placed, and
			// no call permission is needed.
			Uri telUri = Uri.parse("tel:" + tv_fuwudianhua.getText().toString());
			Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
			startActivity(intent);
		}
	}
}
