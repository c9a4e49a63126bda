/*
 * Collects a device id and hands it to the Wi-Fi setup screen. Both the title-bar button and a
 * successful start finish this screen, so it never stays under the next one.
 */
package com.pelvolix.airguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * First step of adding a device: its id, handed on as the "device_id" extra to
 * DeviceAddWifiInfoActivity, which configures the device's Wi-Fi and adds it to the user.
 */
public class DeviceAddActivity extends Activity implements View.OnClickListener {

	TextView title_text;
	Button operation, btn_start_operation;
	EditText et_device_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_add);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(R.string.device_add);
		operation = (Button) findViewById(R.id.operation);
		operation.setOnClickListener(this);
		et_device_id = (EditText) findViewById(R.id.et_device_id);
		btn_start_operation = (Button) findViewById(R.id.btn_start_operation);
		btn_start_operation.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The two checks are separate ifs, but a view has only one id, so at most one branch runs
		// per click.
		if (v.getId() == operation.getId()) {
			finish();
		}
		if (v.getId() == btn_start_operation.getId()) {
			// The id is trimmed first, so an id of only spaces counts as empty. It is refused with
			// a toast, and the screen stays open.
			String device_id = et_device_id.getText().toString().trim();
			if (device_id.length() == 0) {
				Toast.makeText(this, "设备ID不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, DeviceAddWifiInfoActivity.class);
			intent.putExtra("device_id", device_id);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			// Finishing after the start removes this page, so backing out of the Wi-Fi page does
			// not return to the id page.
			finish();
		}
	}
}
