/*
 * Robolectric tests of the account screens against the API server AppTest starts: logging out,
 * changing password, phone and avatar, a key replaced by a login elsewhere, and the field checks
 * of the change screens. Most tests register and log in a fresh user through the AppTest helpers.
 * They drive activities by clicking views and pass started intents on with open or receiveResult.
 * They poll with waitFor until the app's network answers have landed. albumToCrop walks the avatar
 * flow from the tap to the crop confirmation.
 */
package com.minelor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelor.activity.AccountActivity;
import com.minelor.activity.CropActivity;
import com.minelor.activity.LoginActivity;
import com.minelor.activity.MainActivity;
import com.minelor.activity.PasswordChangeActivity;
import com.minelor.activity.PhoneChangeActivity;
import com.minelor.fragment.AccountFragment;
import com.minelor.util.EncryptUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
	@Test
	public void accountShowsThePhoneAndLogOutForgetsTheUser() throws Exception {
		String phone = newUserLoggedIn();
		MainActivity main = open(MainActivity.class, null);
		AccountActivity account = openAccount(main, phone);
		// The confirmation dialog has its own view, and its first child is clicked as the
		// confirming button.
		account.findViewById(R.id.exit).performClick();
		ViewGroup buttons = (ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		buttons.getChildAt(0).performClick();
		assertTrue(account.isFinishing());
		// After logging out both saved values read back empty, and the account tab returns to its
		// logged-out text.
		assertEquals("", pref("userkey"));
		assertEquals("", pref("phone"));
		assertEquals("您还没有登录", tabPhone().getText().toString());
	}

	@Test
	public void changedPasswordIsTheOnlyOneThatLogsIn() throws Exception {
		String phone = newUserLoggedIn();
		AccountActivity account = open(AccountActivity.class, null);
		account.findViewById(R.id.password_change).performClick();
		PasswordChangeActivity change = open(PasswordChangeActivity.class, shadowOf(account).getNextStartedActivity());
		type(change, R.id.old_password, "abc123", R.id.new_password, "xyz789", R.id.repeat_password, "xyz789");
		change.findViewById(R.id.edit).performClick();
		// The screen finishes once the change is accepted, so isFinishing is the sign of success.
		waitFor("changed", change::isFinishing);
		// The server must now refuse the old password, and the new one must get through the real
		// login screen.
		assertEquals("密码错误", LoginTest.loginAnswer(phone, "abc123"));
		logIn(phone, "xyz789");
	}

	@Test
	public void changedPhoneIsSavedAndLogsIn() throws Exception {
		String phone = newUserLoggedIn();
		AccountActivity account = open(AccountActivity.class, null);
		account.findViewById(R.id.phone_change).performClick();
		// Kept so the change screen's result can be delivered back to the account screen further
		// down.
		Intent started = shadowOf(account).getNextStartedActivity();
		PhoneChangeActivity change = open(PhoneChangeActivity.class, started);
		String newPhone = newPhone();
		type(change, R.id.new_phone, newPhone);
		change.findViewById(R.id.get_code).performClick();
		// smsCode waits for the toast answering the code request; the code itself is read from the
		// server when typing.
		smsCode(newPhone);
		type(change, R.id.old_phone, phone, R.id.code, server.lastCode(newPhone), R.id.password, "abc123");
		change.findViewById(R.id.edit).performClick();
		waitFor("changed", change::isFinishing);
		assertEquals(newPhone, pref("phone"));
		// Robolectric does not pass results between activities by itself, so the change screen's
		// result code and intent are handed to the account screen by hand; the account screen then
		// shows the new phone.
		shadowOf(account).receiveResult(started, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		waitFor("account", () -> newPhone.equals(((TextView) account.findViewById(R.id.phone)).getText().toString()));

		// The old number no longer belongs to any account.
		assertEquals("该手机号还没有注册", LoginTest.loginAnswer(phone, "abc123"));
		logIn(newPhone, "abc123");
	}

	@Test
	public void newAvatarIsCroppedUploadedAndShown() throws Exception {
		String phone = newUserLoggedIn();
		MainActivity main = open(MainActivity.class, null);
		AccountActivity account = openAccount(main, phone);
		// A new user starts with an empty avatar URL.
		assertEquals("", AccountFragment.fragment.user.getUser_icon());
		CropActivity crop = albumToCrop(account, R.id.icon_change);
		waitFor("uploaded", crop::isFinishing);
		waitFor("new avatar", () -> !AccountFragment.fragment.user.getUser_icon().isEmpty());
		String url = AccountFragment.fragment.user.getUser_icon();
		// The cropped portrait is saved as pfgame/portrait.jpg on external storage, and the server
		// must serve exactly those bytes at the new URL.
		File cropped = new File(Environment.getExternalStorageDirectory(), "pfgame/portrait.jpg");
		assertArrayEquals(Files.readAllBytes(cropped.toPath()), new URL(url).openStream().readAllBytes());
		// the account screen (48dp) and the account tab (72dp) each load it
		waitFor("both avatars", () -> MemoryCacheUtils.findCacheKeysForImageUri(url,
				ImageLoader.getInstance().getMemoryCache()).size() == 2);
	}

	@Test
	public void aKeyReplacedByALoginElsewhereSendsTheAccountScreenToLogin() throws Exception {
		String phone = newUserLoggedIn();
		// Logging in again directly at the server gives out a new key, so the key the app saved no
		// longer works when the account screen loads, and the screen starts the login screen.
		call("POST", "login", phone + "|" + EncryptUtil.getMd5Value("abc123"));
		AccountActivity account = open(AccountActivity.class, null);
		waitFor("login screen", () -> shadowOf(account).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordChangeChecksItsFieldsAndTheOldPassword() throws Exception {
		newUserLoggedIn();
		PasswordChangeActivity change = open(PasswordChangeActivity.class, null);
		// Each row holds old, new and repeat password, then the expected toast. The rows follow
		// the order of the checks, each filling in more until the next check fails. A single space
		// counts as an empty new password.
		Object[][] cases = { { "", "", "", change.getString(R.string.old_password_hint) },
				{ "abc12", "", "", "密码不能小于6位" },
				{ "abc123", " ", "", change.getString(R.string.new_password_hint) },
				{ "abc123", "xyz", "", "密码不能小于6位" },
				{ "abc123", "xyz789", "", change.getString(R.string.repeat_password_hint) },
				{ "abc123", "xyz789", "xyz788", change.getString(R.string.repeat_password_error) } };
		for (Object[] c : cases) {
			type(change, R.id.old_password, c[0], R.id.new_password, c[1], R.id.repeat_password, c[2]);
			change.findViewById(R.id.edit).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// The new password keeps xyz789 from the last row, so only the old password is wrong; it
		// passes the local checks and is refused by the server's answer.
		type(change, R.id.old_password, "abc124", R.id.repeat_password, "xyz789");
		change.findViewById(R.id.edit).performClick();
		waitFor("wrong old password", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused change leaves the screen open.
		assertFalse(change.isFinishing());
	}

	@Test
	public void phoneChangeChecksItsFieldsTheCodeAndTheOldPhone() throws Exception {
		String phone = newUserLoggedIn();
		String newPhone = newPhone();
		PhoneChangeActivity change = open(PhoneChangeActivity.class, null);
		// Each row holds new phone, old phone, code and password, then the string resource of the
		// expected toast. A too-short number fails the format check for either phone.
		Object[][] cases = { { "", "", "", "", R.string.new_phone_hint },
				{ "139123", "", "", "", R.string.please_input_right_phone_number },
				{ newPhone, "", "", "", R.string.old_phone_hint },
				{ newPhone, "2", "", "", R.string.please_input_right_phone_number },
				{ newPhone, phone, "", "", R.string.code_hint },
				{ newPhone, phone, "1", "", R.string.password_hint } };
		for (Object[] c : cases) {
			type(change, R.id.new_phone, c[0], R.id.old_phone, c[1], R.id.code, c[2], R.id.password, c[3]);
			change.findViewById(R.id.edit).performClick();
			assertEquals(change.getString((Integer) c[4]), ShadowToast.getTextOfLatestToast());
		}
		// The fields still hold the last row's values: the new phone, the user's phone, code 1 and
		// an empty password.
		change.findViewById(R.id.get_code).performClick();
		smsCode(newPhone);
		// A six-digit code that differs from the one sent: 111111 if the server sent 000000,
		// otherwise 000000.
		String wrong = "000000".equals(server.lastCode(newPhone)) ? "111111" : "000000";
		type(change, R.id.code, wrong, R.id.password, "abc123");
		change.findViewById(R.id.edit).performClick();
		waitFor("wrong code", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// The code is right but the old phone is an unused number, so the server refuses it and
		// the saved phone stays the user's.
		type(change, R.id.old_phone, newPhone(), R.id.code, server.lastCode(newPhone));
		change.findViewById(R.id.edit).performClick();
		waitFor("wrong old phone", () -> "旧手机号错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(phone, pref("phone"));
		assertFalse(change.isFinishing());
	}

	@Test
	public void aPortraitThatCantBeSavedKeepsTheCropScreenOpen() throws Exception {
		// A plain file named pfgame sits where the portrait's folder would go, so saving the crop
		// fails; createNewFile needs the name to be free beforehand.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "pfgame").createNewFile());
		CropActivity crop = albumToCrop(open(AccountActivity.class, null), R.id.icon_change);
		assertEquals("请确认已经插入SD卡", ShadowToast.getTextOfLatestToast());
		assertFalse(crop.isFinishing());
	}

	@Test
	public void anAlbumPictureWithNoFilePathOpensNoCropScreen() {
		AccountActivity account = open(AccountActivity.class, null);
		account.findViewById(R.id.icon_change).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent pick = shadowOf(account).getNextStartedActivity();
		// A content URI with no file path behind it gets a toast, and no crop screen is started.
		shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("无法读取这张图片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(account).getNextStartedActivity());
	}

	/** The account tab, then its avatar: the account screen, once it shows the phone. */
	private static AccountActivity openAccount(MainActivity main, String phone) {
		// Switches to tab 2 and waits until it shows this user's phone.
		main.changeTab(2);
		waitFor("account tab", () -> phone.equals(tabPhone().getText().toString()));
		// The avatar on the tab starts the account screen.
		AccountFragment.fragment.getView().findViewById(R.id.icon).performClick();
		AccountActivity account = open(AccountActivity.class, shadowOf(main).getNextStartedActivity());
		waitFor("account", () -> phone.equals(((TextView) account.findViewById(R.id.phone)).getText().toString()));
		return account;
	}

	private static TextView tabPhone() {
		return AccountFragment.fragment.getView().findViewById(R.id.phone);
	}

	/** Taps the avatar, picks "album" (item 1), answers with a photo, and confirms the crop screen it opens. */
	static CropActivity albumToCrop(Activity screen, int avatar) throws Exception {
		screen.findViewById(avatar).performClick();
		// Item 1 of the choice dialog is the album, which starts an ACTION_PICK intent.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(screen.getCacheDir(), "photo.png");
		// A 400×300 red PNG in the cache directory is returned as a file URI, from which the
		// screen can take a path for the crop screen.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		CropActivity crop = open(CropActivity.class, shadowOf(screen).getNextStartedActivity());
		// Confirms only once the crop view has a width from layout.
		waitFor("crop frame", () -> crop.findViewById(R.id.CropImageView).getWidth() > 0);
		crop.findViewById(R.id.sure).performClick();
		return crop;
	}
}
