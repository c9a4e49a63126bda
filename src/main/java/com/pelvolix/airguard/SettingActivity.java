/*
 * Shows the preference screen defined in setting_preference. The framework saves each edit itself,
 * so this activity keeps no state of its own.
 */
package com.pelvolix.airguard;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen from R.xml.setting_preference. Its "server" entry lands in the default
 * shared preferences, where every network screen reads the server address.
 */
public class SettingActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_preference);
	}
}
