/*
 * Checks login, registration with and without an album avatar, and the forgotten-password flow,
 * through the screens' fields, buttons, toasts, saved preferences and the test server's issued
 * codes. Each form's field checks run first, in order, with a hint toast for the first bad field.
 * Only valid input reaches the server, whose refusals come back as toasts carrying its own text.
 * loginAnswer is package-visible and static, so other tests can ask what login toasts.
 */
package com.minelor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.minelor.activity.CropActivity;
import com.minelor.activity.ForgetPwdActivity;
import com.minelor.activity.ForgetPwdActivity2;
import com.minelor.activity.LoginActivity;
import com.minelor.activity.MainActivity;
import com.minelor.activity.RegActivity;
import com.minelor.fragment.AccountFragment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
	/**
	 * A wrong password gets the server's toast and leaves the screen open. The right one finishes
	 * it with RESULT_OK and saves the phone and a non-empty userkey.
	 */
	@Test
	public void rightPasswordLogsInWrongOneShowsTheServersMessage() throws Exception {
		String phone = newPhone();
		signUp(phone, "abc123");
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.et_phoneNum, phone, R.id.et_pasword, "abc124");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("server message", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		type(login, R.id.et_pasword, "abc123");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("login", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(phone, pref("phone"));
		assertFalse(pref("userkey").isEmpty());
	}

	@Test
	public void loginChecksPhoneAndPasswordFormatsFirst() {
		LoginActivity login = open(LoginActivity.class, null);
		// Each case fixes one more field than the one before, so its toast names the first field
		// still wrong: an empty phone, a ten-digit phone, a password that is a single space, then
		// a five-character password.
		Object[][] cases = { { "", "", R.string.username_hint },
				{ "1381234567", "", R.string.please_input_right_phone_number },
				{ "13812345678", " ", R.string.password_hint },
				{ "13812345678", "abc12", R.string.please_input_right_formate_password } };
		for (Object[] c : cases) {
			type(login, R.id.et_phoneNum, c[0], R.id.et_pasword, c[1]);
			login.findViewById(R.id.btn_login).performClick();
			assertEquals(c[0] + "/" + c[1], login.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void registerOnTheRegisterScreenThenLogIn() {
		RegActivity reg = openRegister();
		String phone = newPhone();
		type(reg, R.id.et_phoneNum, phone);
		TextView getCode = reg.findViewById(R.id.tv_getCode);
		getCode.performClick();
		// Tapping for a code starts a countdown that shows "59" and disables the label.
		waitFor("countdown", () -> "59".equals(getCode.getText().toString()));
		assertFalse(getCode.isEnabled());
		// server.lastCode gives the code the test server issued for this phone, typed in as if it
		// came by SMS.
		type(reg, R.id.et_code, server.lastCode(phone), R.id.et_pasword, "abc123", R.id.et_password2, "abc123");
		reg.findViewById(R.id.btn_reginst).performClick();
		waitFor("registered", reg::isFinishing);

		// Moves the looper clock through 60 one-second steps, running each step's due tasks, so a
		// per-second countdown can tick all the way down to code_re.
		for (int s = 0; s < 60; s++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals(reg.getString(R.string.code_re), getCode.getText().toString());
		assertTrue(getCode.isEnabled());
		logIn(phone, "abc123");
		assertEquals(phone, pref("phone"));
	}

	@Test
	public void registerWithAnAlbumAvatarUploadsTheCroppedImage() throws Exception {
		RegActivity reg = openRegister();
		String phone = newPhone();
		type(reg, R.id.et_phoneNum, phone);
		reg.findViewById(R.id.tv_getCode).performClick();
		smsCode(phone);
		CropActivity crop = AccountTest.albumToCrop(reg, R.id.icon);
		assertTrue(crop.isFinishing());
		// The crop's result is handed to the register screen by hand, since Robolectric does not
		// deliver it.
		shadowOf(reg).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(),
				shadowOf(crop).getResultIntent());
		type(reg, R.id.et_code, server.lastCode(phone), R.id.et_pasword, "abc123", R.id.et_password2, "abc123");
		reg.findViewById(R.id.btn_reginst).performClick();
		waitFor("registered", reg::isFinishing);

		logIn(phone, "abc123");
		open(MainActivity.class, null).changeTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The account tab's user gets a non-empty icon URL once it loads after login.
		waitFor("account", () -> !AccountFragment.fragment.user.getUser_icon().isEmpty());
		File cropped = new File(shadowOf(crop).getResultIntent().getStringExtra("path"));
		// The bytes fetched from the stored icon URL must equal the cropped file's bytes, so the
		// upload kept the image exactly.
		assertArrayEquals(Files.readAllBytes(cropped.toPath()),
				new URL(AccountFragment.fragment.user.getUser_icon()).openStream().readAllBytes());
	}

	@Test
	public void registerChecksEachFieldAndTheCode() throws Exception {
		RegActivity reg = openRegister();
		String phone = newPhone();
		// Each case adds one field. The code "1" passes the form checks, "abc" fails the password
		// format in either password field, and a differing repeat gets the mismatch toast.
		Object[][] cases = { { "", "", "", "", R.string.username_hint },
				{ "1381234", "", "", "", R.string.please_input_right_phone_number },
				{ phone, "", "", "", R.string.code_hint },
				{ phone, "1", "", "", R.string.reg_password_hint },
				{ phone, "1", "abc", "", R.string.please_input_right_formate_password },
				{ phone, "1", "abc123", "", R.string.reg_repeat_password_hint },
				{ phone, "1", "abc123", "abc", R.string.please_input_right_formate_password },
				{ phone, "1", "abc123", "abc124", R.string.two_times_the_password_is_not_same } };
		for (Object[] c : cases) {
			type(reg, R.id.et_phoneNum, c[0], R.id.et_code, c[1], R.id.et_pasword, c[2], R.id.et_password2, c[3]);
			reg.findViewById(R.id.btn_reginst).performClick();
			assertEquals(reg.getString((Integer) c[4]), ShadowToast.getTextOfLatestToast());
		}
		// Only the repeat changes from the last case, so the request reaches the server with code
		// "1" and gets its wrong-code toast.
		type(reg, R.id.et_password2, "abc123");
		reg.findViewById(R.id.btn_reginst).performClick();
		waitFor("wrong code", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());

		String taken = newPhone();
		signUp(taken, "abc123");
		type(reg, R.id.et_phoneNum, taken);
		reg.findViewById(R.id.tv_getCode).performClick();
		waitFor("taken", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		// The label stays enabled after the refusal, so no countdown started.
		assertTrue(reg.findViewById(R.id.tv_getCode).isEnabled());
	}

	@Test
	public void forgottenPasswordIsReplacedAndOnlyTheNewOneLogsIn() throws Exception {
		String phone = newPhone();
		signUp(phone, "abc123");
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.tv_forgetPassword).performClick();
		ForgetPwdActivity forget = open(ForgetPwdActivity.class, shadowOf(login).getNextStartedActivity());
		type(forget, R.id.et_phoneNum, phone);
		forget.findViewById(R.id.tv_getCode).performClick();
		smsCode(phone);
		type(forget, R.id.et_code, server.lastCode(phone));
		forget.findViewById(R.id.btn_nextStep).performClick();
		waitFor("code checked", forget::isFinishing);
		ForgetPwdActivity2 reset = open(ForgetPwdActivity2.class, shadowOf(forget).getNextStartedActivity());
		type(reset, R.id.et_pasword, "new456", R.id.et_password2, "new456");
		reset.findViewById(R.id.btn_nextStep).performClick();
		waitFor("reset", reset::isFinishing);

		assertEquals("密码错误", loginAnswer(phone, "abc123"));
		logIn(phone, "new456");
		assertEquals(phone, pref("phone"));
	}

	@Test
	public void forgottenPasswordNeedsAKnownPhoneAndTheRightCode() throws Exception {
		ForgetPwdActivity forget = open(ForgetPwdActivity.class, null);
		type(forget, R.id.et_phoneNum, newPhone());
		forget.findViewById(R.id.tv_getCode).performClick();
		waitFor("unknown phone", () -> "该手机号还没有注册".equals(ShadowToast.getTextOfLatestToast()));

		String phone = newPhone();
		signUp(phone, "abc123");
		type(forget, R.id.et_phoneNum, phone);
		forget.findViewById(R.id.tv_getCode).performClick();
		smsCode(phone);
		// Any six digits other than the issued code: "000000", or "111111" when that is the code.
		type(forget, R.id.et_code, "000000".equals(server.lastCode(phone)) ? "111111" : "000000");
		forget.findViewById(R.id.btn_nextStep).performClick();
		waitFor("wrong code", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(forget.isFinishing());
		// A wrong code must not move the flow on to the second screen.
		assertNull(shadowOf(forget).getNextStartedActivity());
	}

	private static RegActivity openRegister() {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.btn_reginst).performClick();
		return open(RegActivity.class, shadowOf(login).getNextStartedActivity());
	}

	/** What the login screen toasts for this phone and password. */
	static String loginAnswer(String phone, String password) {
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.et_phoneNum, phone, R.id.et_pasword, password);
		// Clears toasts after typing, so only the answer to this click is returned.
		ShadowToast.reset();
		login.findViewById(R.id.btn_login).performClick();
		// Ends on either a toast or the screen finishing. When the screen finishes without any
		// toast, the method returns null.
		waitFor("answer", () -> ShadowToast.getTextOfLatestToast() != null || login.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}
}
