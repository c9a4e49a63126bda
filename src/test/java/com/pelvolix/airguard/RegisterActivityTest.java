/*
 * Checks RegisterActivity in three parts. First, the path from the login link to a successful
 * registration. Second, the agreement dialog. Third, each field rule in the order the screen
 * applies them, followed by the server's refusal of a taken name. Registrations reach
 * standIn.users through LNGREG, whose putIfAbsent keeps an existing password.
 */
package com.pelvolix.airguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AirGuardTestBase {

	private static void fill(RegisterActivity register, String name, String pwd, String pwdCheck,
			String phone, String email) {
		((EditText) register.findViewById(R.id.et_register_username)).setText(name);
		((EditText) register.findViewById(R.id.et_register_pwd)).setText(pwd);
		((EditText) register.findViewById(R.id.et_register_pwdcheck)).setText(pwdCheck);
		((EditText) register.findViewById(R.id.et_register_phone)).setText(phone);
		((EditText) register.findViewById(R.id.et_register_email)).setText(email);
		// Every fill ends in a register click, so each call is one attempt.
		click(register, R.id.register_button);
	}

	@Test
	public void registerGoesBackToLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.register_link);
		RegisterActivity register = next(login, RegisterActivity.class);
		// The agreement box is ticked first, or the attempt would stop at the agreement check.
		click(register, R.id.btn_register_checkbox);
		fill(register, "bob_2024", "pass_123", "pass_123", "13800138000", "bob@example.com");
		next(register, LoginActivity.class);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// Success returns to LoginActivity with "注册成功", and the server holds the new password.
		assertEquals("pass_123", standIn.users.get("bob_2024"));
	}

	@Test
	public void agreementLinkShowsTheAgreement() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(register, R.id.tv_register_agreement);
		// The agreement text appears in tv_xieyi of the latest dialog, the same view id the
		// wind-speed hint uses.
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tv_xieyi);
		assertEquals(register.getString(R.string.xieyi), text.getText().toString());
	}

	@Test
	public void fieldRulesAgreementAndTakenNameSaySo() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each attempt fixes the previous fault and reveals the next. First, "bob" is shorter than
		// six characters. Second, the passwords differ. Third, "128…" is refused as a phone number
		// where "138…" passes. Fourth, the email lacks "@". Last, everything passes but the box is
		// unticked. These toasts come before any request, so no wait is needed.
		fill(register, "bob", "pass_123", "pass_123", "13800138000", "bob@example.com");
		assertEquals("用户名必须为6-12位的数字或字母", ShadowToast.getTextOfLatestToast());
		fill(register, "bob_2024", "pass_123", "pass_124", "13800138000", "bob@example.com");
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		fill(register, "bob_2024", "pass_123", "pass_123", "12800138000", "bob@example.com");
		assertEquals("输入的手机号不正确", ShadowToast.getTextOfLatestToast());
		fill(register, "bob_2024", "pass_123", "pass_123", "13800138000", "bob.example.com");
		assertEquals("输入的邮箱不正确", ShadowToast.getTextOfLatestToast());
		fill(register, "bob_2024", "pass_123", "pass_123", "13800138000", "bob@example.com");
		assertEquals("还未勾选用户协议", ShadowToast.getTextOfLatestToast());
		assertNull(standIn.users.get("bob_2024"));

		// The name is already held and the box is now ticked. The server answers LNGREG&1 because
		// putIfAbsent finds the name, so the old password stays.
		standIn.users.put("bob_2024", "other_1");
		click(register, R.id.btn_register_checkbox);
		fill(register, "bob_2024", "pass_123", "pass_123", "13800138000", "bob@example.com");
		waitFor(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("other_1", standIn.users.get("bob_2024"));
	}
}
