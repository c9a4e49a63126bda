/*
 * Lets the user pick a duration from a cyclic wheel of six hour labels and returns it to the
 * calling activity. OK returns result code 35 with the chosen label under the key time. Cancel
 * returns 36 with a fixed label under the key name, so the caller must tell the two apart by
 * result code.
 */
package com.pelvolix.airguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.pelvolix.airguard.wheelview.ArrayWheelAdapter;
import com.pelvolix.airguard.wheelview.WheelView;

public class TimerActivity extends Activity {
	
	WheelView timer;
	Button btn_time_ok,btn_time_cancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer);
		timer = (WheelView) findViewById(R.id.timer);
		btn_time_ok = (Button) findViewById(R.id.btn_time_ok);
		btn_time_cancel = (Button) findViewById(R.id.btn_time_cancel);
		
		final String times[] = new String[] { "0小时", "1小时", "2小时", "4小时",
				"6小时", "8小时"};
		timer.setVisibleItems(5);
		timer.setCyclic(true);
		timer.setAdapter(new ArrayWheelAdapter<String>(times));
		// Starts on index 1, the one-hour label, so pressing OK without scrolling returns that
		// label.
		timer.setCurrentItem(1);
		
		btn_time_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The label text itself, with its unit, is returned rather than a number of hours.
				String time = times[timer.getCurrentItem()];
				Intent data = new Intent();
				data.putExtra("time", time);
				TimerActivity.this.setResult(35,data);
				TimerActivity.this.finish();
			}
		});
	    btn_time_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("name", "未选择");
				TimerActivity.this.setResult(36,data);
				TimerActivity.this.finish();
			}
		});
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
