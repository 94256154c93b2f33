package com.minelor.game;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.minelor.activity.LoginActivity;
import com.minelor.activity.MainActivity;
import com.minelor.application.LocalApplication;
import com.minelor.stub.ApiServer;
import com.minelor.util.AppPreferences;
import com.minelor.util.EncryptUtil;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app under Robolectric, pointed at the API stand-in server on loopback (one per test run). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static ApiServer server;
	private static int phones;

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = ApiServer.start(0);
			System.setProperty("minelor.api.url", server.baseUrl());
		}
	}

	@Before
	public void pauseFrames() {
		// Frames wait for the clock, so endless animations (the ad banners) can't keep the looper
		// busy; waitFor moves the clock on.
		ShadowChoreographer.setPaused(true);
	}

	/** Runs the main looper, 20 ms a step, until the condition holds, while the app's requests come back. */
	protected static void waitFor(String what, BooleanSupplier done) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the app's config answer (its defaults are blank until then). */
	protected static void configLoaded() {
		waitFor("config", () -> !LocalApplication.getInstance().config.getKeyword().isEmpty());
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps the account tab's menu item at that position and opens the screen it starts. */
	protected static <T extends Activity> T fromAccountMenu(int item, Class<T> type) {
		MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.tab_account).performClick();
		waitFor("account menu", () -> main.findViewById(R.id.list) != null && ((ListView) main.findViewById(R.id.list)).getChildCount() == 4);
		ListView menu = main.findViewById(R.id.list);
		menu.performItemClick(menu.getChildAt(item), item, item);
		return open(type, shadowOf(main).getNextStartedActivity());
	}

	/** After a tap on "get code": waits for the screen's answer, then gives the code the server sent by SMS. */
	protected static String smsCode(String phone) {
		ShadowToast.reset();
		waitFor("the answer to get code", () -> ShadowToast.getTextOfLatestToast() != null);
		return server.lastCode(phone);
	}

	/** A phone number no other test has used. */
	protected static String newPhone() {
		return String.format("139%08d", (System.identityHashCode(server) % 1000) * 10000 + ++phones);
	}

	/** Registers a user at the stand-in, as the register screen would. */
	protected static void signUp(String phone, String password) throws Exception {
		call("GET", "getcode", "0|" + phone);
		call("POST", "register", phone + "|" + EncryptUtil.getMd5Value(password) + "|" + server.lastCode(phone) + "|d|m|qq|com.minelor.game|s");
	}

	/** Logs in through the login screen, as a user does. */
	protected static void logIn(String phone, String password) {
		LoginActivity login = open(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.et_phoneNum)).setText(phone);
		((EditText) login.findViewById(R.id.et_pasword)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		waitFor("login", () -> login.isFinishing());
	}

	/** A new user, registered and logged in; returns the phone. */
	protected static String newUserLoggedIn() throws Exception {
		String phone = newPhone();
		signUp(phone, "abc123");
		logIn(phone, "abc123");
		return phone;
	}

	protected static String pref(String key) {
		return AppPreferences.instance().getString(key);
	}

	protected static String call(String method, String action, String info) throws Exception {
		String param = "info=" + URLEncoder.encode(info, "UTF-8");
		URL url = new URL(server.baseUrl() + "/" + action + ("GET".equals(method) ? "?" + param : ""));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod(method);
		if ("POST".equals(method)) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(param.getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * A pull on the top of the list, as the pull-to-refresh frame hands it to the app's handler (its
	 * own header animation never ends on Robolectric's still clock).
	 */
	protected static void pullToRefresh(Activity activity, ListView list) {
		PtrFrameLayout ptr = activity.findViewById(R.id.ptr);
		PtrHandler handler = ReflectionHelpers.getField(ptr, "mPtrHandler");
		list.setSelection(0);
		waitFor("the top of the list", () -> !list.isLayoutRequested() && list.getFirstVisiblePosition() == 0);
		assertTrue(handler.checkCanDoRefresh(ptr, list, ptr.getHeaderView()));
		handler.onRefreshBegin(ptr);
	}

	/** After ShadowToast.reset(): waits for the list's empty last page, so no page answer comes after the test. */
	protected static void waitForListEnd() {
		waitFor("the list's end", () -> LocalApplication.getInstance().getString(R.string.have_no_more).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Types into the screen's fields: id, text, id, text... */
	protected static void type(Activity screen, Object... idThenText) {
		for (int i = 0; i < idThenText.length; i += 2) {
			((EditText) screen.findViewById((Integer) idThenText[i])).setText((String) idThenText[i + 1]);
		}
	}

	/** The system's package broadcast, given to the manifest's receivers (Robolectric's copy of their filter has no data scheme). */
	protected static void packageBroadcast(String action, String pkg) {
		packageBroadcast(action, pkg, false);
	}

	/** The same, with EXTRA_REPLACING: the two broadcasts of an update in place. */
	protected static void packageBroadcast(String action, String pkg, boolean replacing) {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		Intent i = new Intent(action, android.net.Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing);
		java.util.List<android.content.BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(i);
		if (receivers.isEmpty()) {
			fail("no receiver for " + action);
		}
		for (android.content.BroadcastReceiver r : receivers) {
			r.onReceive(app, i);
		}
	}

	private static final ProxySelector NETWORK = ProxySelector.getDefault();

	/** Takes this host off the network, as a phone without signal: connections go to a dead proxy. */
	protected static void offline() {
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
	}

	@After
	public void online() {
		ProxySelector.setDefault(NETWORK);
	}
}
