/*
 * Checks LoginActivity as the launcher opens it: its fields, and the server address set through
 * SettingActivity. It also checks a login that saves the trimmed name under "user" and opens
 * DeviceManageActivity, and the two refusals. Accounts go straight into standIn.users, which the
 * server's LNGLOG compares against.
 */
package com.pelvolix.airguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AirGuardTestBase {

	private LoginActivity login() throws Exception {
		// The cast throws if the manifest's launcher activity is no longer LoginActivity.
		return (LoginActivity) Robolectric.buildActivity(StartApp.launcher()).setup().get();
	}

	private static void type(LoginActivity login, String name, String pwd) {
		((EditText) login.findViewById(R.id.username_edit)).setText(name);
		((EditText) login.findViewById(R.id.password_edit)).setText(pwd);
		click(login, R.id.login_button);
	}

	@Test
	public void launcherOpensLoginScreenWithItsFields() throws Exception {
		LoginActivity login = login();
		assertNotNull(login.findViewById(R.id.username_edit));
		assertNotNull(login.findViewById(R.id.password_edit));
		assertNotNull(login.findViewById(R.id.login_button));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void serverSettingIsWhereLoginSends() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With "server" removed, the login below can reach the server only through the value set
		// on the settings screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("server").commit();
		standIn.users.put("alice_01", "secret1");
		LoginActivity login = login();
		click(login, R.id.server_set);
		SettingActivity settings = next(login, SettingActivity.class);
		((EditTextPreference) settings.findPreference("server")).setText("127.0.0.1");
		assertEquals("127.0.0.1",
				PreferenceManager.getDefaultSharedPreferences(app).getString("server", null));

		type(login, "alice_01", "secret1");
		next(login, DeviceManageActivity.class);
	}

	@Test
	public void logInSavesTheNameAndOpensTheDeviceList() throws Exception {
		standIn.users.put("alice_01", "secret1");
		LoginActivity login = login();
		// The spaces around the name must be trimmed, so "alice_01" is what gets saved.
		type(login, " alice_01 ", "secret1");
		next(login, DeviceManageActivity.class);
		assertEquals("alice_01", RuntimeEnvironment.getApplication()
				.getSharedPreferences("user", Context.MODE_PRIVATE).getString("name", null));
	}

	@Test
	public void wrongPasswordAndEmptyFieldSaySo() throws Exception {
		standIn.users.put("alice_01", "secret1");
		LoginActivity login = login();
		// The empty password is caught before anything is sent, so its toast is checked at once.
		// The wrong password needs the server's LNGLOG&2 reply, so it is awaited, and no name may
		// be saved.
		type(login, "alice_01", "");
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());

		type(login, "alice_01", "secret2");
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(RuntimeEnvironment.getApplication()
				.getSharedPreferences("user", Context.MODE_PRIVATE).getString("name", null));
	}
}
