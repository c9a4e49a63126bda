/*
 * Lets the user pick a fan speed level from a cyclic wheel and returns it to the calling activity.
 * OK returns result code 33 with the trimmed label under the key wind. Cancel returns 34 with a
 * fixed label under the key name, so the caller must tell the two apart by result code.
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

public class WindSpeedActivity extends Activity {
	
	WheelView wind_speed;
	Button btn_wind_ok, btn_wind_cancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wind_speed);
		wind_speed = (WheelView) findViewById(R.id.wind_speed);
		btn_wind_ok = (Button) findViewById(R.id.btn_wind_ok);
		btn_wind_cancel = (Button) findViewById(R.id.btn_wind_cancel);
		
		// The three levels are listed twice, so indexes 0 and 3, 1 and 4, and 2 and 5 give the
		// same result. The padding spaces only affect display, because the label is trimmed before
		// it is returned.
		final String speeds[] = new String[] { " 1 档 ", " 2 档 ", " 3 档 ", 
				" 1 档 ", " 2 档 ", " 3 档 "};
		wind_speed.setVisibleItems(5);
		wind_speed.setCyclic(true);
		wind_speed.setAdapter(new ArrayWheelAdapter<String>(speeds));
		// Index 1 is the second level, so pressing OK without scrolling returns that level.
		wind_speed.setCurrentItem(1);
		
		btn_wind_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String speed = speeds[wind_speed.getCurrentItem()];
				Intent data = new Intent();
				data.putExtra("wind", speed.trim());
				WindSpeedActivity.this.setResult(33,data);
				WindSpeedActivity.this.finish();
			}
		});
	    btn_wind_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("name", "未选择");
				WindSpeedActivity.this.setResult(34,data);
				WindSpeedActivity.this.finish();
			}
		});
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
