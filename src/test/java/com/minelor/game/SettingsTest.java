/*
 * Covers the settings tab and the update flow. The tab part checks its two switches, the version
 * line, feedback and the about page. The update part checks the daily version check, the prompt,
 * the UpdateService download and its notification, plus the failure and sticky-restart cases.
 * Several tests change the version the shared server announces, and the @After method resets it to
 * the app's own version name so the "current version" cases hold in later tests. Dialogs, toasts
 * and the notification are read through Robolectric shadows.
 */
package com.minelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.minelor.activity.FeedBackActivity;
import com.minelor.activity.MainActivity;
import com.minelor.activity.WebActivity;
import com.minelor.service.UpdateService;
import com.minelor.util.AppPreferences;
import com.minelor.util.AppUtils;
import com.minelor.util.ConstantsUtil;

import java.io.File;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21 (settings) and 22 (update). */
public class SettingsTest extends AppTest {
	@After
	public void sameVersionAgain() {
		server.setVersion(AppUtils.getVersionName(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void settingsKeepSwitchesShowVersionSendFeedbackAndOpenAbout() {
		// The delete-APK switch is cleared first so both starting states are known; the
		// ask-before-download switch is expected checked with its key left unset.
		AppPreferences.instance().putBoolean(ConstantsUtil.KEY_DELETE_APK, false);
		MainActivity main = settingsTab();
		CheckBox ask = main.findViewById(R.id.Gdownload), delete = main.findViewById(R.id.delete_apk);
		assertTrue(ask.isChecked());
		assertFalse(delete.isChecked());
		ask.performClick();
		delete.performClick();
		assertFalse(AppPreferences.instance().getBoolean(ConstantsUtil.KEY_GO_HEAD_DOWNLOAD, true));
		assertTrue(AppPreferences.instance().getBoolean(ConstantsUtil.KEY_DELETE_APK, false));
		TextView version = main.findViewById(R.id.update_text);
		// The line reads as current because the server announces the app's own version name, which
		// the @After method restores.
		waitFor("version line", () -> version.getText().toString().equals("当前为最新版本"));

		main.findViewById(R.id.feedback).performClick();
		FeedBackActivity feedback = open(FeedBackActivity.class, shadowOf(main).getNextStartedActivity());
		((EditText) feedback.findViewById(R.id.content)).setText("下载速度很快");
		feedback.findViewById(R.id.submit).performClick();
		// The activity finishes only once the server has answered; the toast text is the same as
		// the msg the server returns for feedback.
		waitFor("feedback sent", feedback::isFinishing);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());

		// The about address comes from the loaded config, which points it at the server's
		// /page/about.html.
		configLoaded();
		main.findViewById(R.id.about).performClick();
		WebActivity about = open(WebActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals(server.baseUrl() + "/page/about.html", shadowOf((WebView) about.findViewById(R.id.web)).getLastLoadedUrl());
	}

	@Test
	public void newerVersionAtTheDailyCheckIsDownloadedAndInstalled() {
		server.setVersion("9.9.9");
		// A stored check day long past lets the once-a-day check run at this start; with no stored
		// day the first start only records today (see the test further down).
		AppPreferences.instance().putString("update_time", "20000101");
		MainActivity main = open(MainActivity.class, null);
		waitFor("update prompt", () -> dialogSays("最新版本：9.9.9"));
		tap("立即更新");
		Intent update = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());

		// Robolectric does not run a started service by itself, so the service is built from the
		// captured intent and its start command is called directly.
		Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitFor("installer", () -> app.peekNextStartedActivity() != null);
		Intent install = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// 96 KB is the size of the file the server sends for any path under /update/ that ends in
		// .apk.
		assertEquals(96 * 1024, new File(install.getData().getPath()).length());
		assertTrue(notificationText().endsWith("下载完成，点击更新"));
	}

	@Test
	public void emptyFeedbackIsNotSent() {
		FeedBackActivity feedback = open(FeedBackActivity.class, null);
		feedback.findViewById(R.id.submit).performClick();
		assertEquals(feedback.getString(R.string.feedback_can_not_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void firstStartOnlyNotesTheDayWhileTheVersionLineNamesTheNewerVersion() {
		server.setVersion("9.9.9");
		MainActivity main = settingsTab();
		TextView version = main.findViewById(R.id.update_text);
		waitFor("version line", () -> version.getText().toString().equals("最新版本：9.9.9"));
		assertEquals(DateTime.now().toString("yyyyMMdd"), pref("update_time"));
		// No prompt although 9.9.9 is newer: with no stored day the first start only writes
		// today's date in yyyyMMdd form.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void checkUpdateWithTheSameVersionSaysItIsCurrent() {
		MainActivity main = settingsTab();
		main.findViewById(R.id.checkUpdate).performClick();
		waitFor("answer", () -> "当前为最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aFailedUpdateDownloadSaysSoAndInstallsNothing() {
		// /update/none does not end in .apk, so the server treats it as an unknown API action and
		// answers 404 with an error body.
		Intent update = new Intent().putExtra(UpdateService.KEY_URL, server.baseUrl() + "/update/none");
		Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		waitFor("failure", () -> notificationText().endsWith("下载失败"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aStickyRestartWithNoIntentStopsTheUpdateServiceWithoutACrash() {
		UpdateService restarted = Robolectric.buildService(UpdateService.class).create().get();
		restarted.onStartCommand(null, 0, 1); // as the system calls it after killing the process
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	private static MainActivity settingsTab() {
		MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.tab_setting).performClick();
		waitFor("settings tab", () -> main.findViewById(R.id.update_text) != null);
		return main;
	}

	private static boolean dialogSays(String text) {
		// True only for a dialog still on screen that has a view containing the text;
		// FIND_VIEWS_WITH_TEXT matches a TextView whose text contains it, ignoring case.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && !viewsWith(dialog, text).isEmpty();
	}

	private static void tap(String text) {
		// Clicks the first match in the latest dialog; with no match, get(0) throws.
		viewsWith(ShadowDialog.getLatestDialog(), text).get(0).performClick();
	}

	private static ArrayList<View> viewsWith(Dialog dialog, String text) {
		ArrayList<View> found = new ArrayList<>();
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	/** The text of the update notification as it shows. */
	private static String notificationText() {
		Context context = RuntimeEnvironment.getApplication();
		// The update notification is posted under id 3; its RemoteViews are inflated here to read
		// the text as it would be shown.
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
		return ((TextView) n.contentView.apply(context, null).findViewById(R.id.update_text)).getText().toString();
	}
}
