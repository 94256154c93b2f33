/*
 * Robolectric tests of game downloads through DownloadService: pausing and resuming, the install
 * and removal broadcasts, starting an installed game, the my-games list, redirects, storage errors
 * and the mobile-data prompt. Tests open list or detail screens and tap a game's button, then
 * runService hands each started intent to one service instance. Progress reaches the screens as
 * broadcasts, which tests read from button text and views found by tag. Finished APKs are expected
 * to be 32 KiB plus 1 KiB per game id, and report fields 12 and 13 are read back from the server.
 */
package com.minelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minelor.activity.GameDetailActivity;
import com.minelor.activity.GameListActivity;
import com.minelor.activity.MyGameActivity;
import com.minelor.download.DownloadService;
import com.minelor.model.HotGameModel;
import com.minelor.util.AppPreferences;
import com.minelor.util.JPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10–12: download and install, play, my games. */
public class DownloadTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created on the first runService and reused afterwards, so every later start command reaches
	 * the same service instance, as on a device.
	 */
	private ServiceController<DownloadService> service;

	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		wifi(ConnectivityManager.TYPE_WIFI);
		JPackage.packages = null; // a new process: no cached package list from an earlier test
		File folder = new File(DownloadService.DOWNLOAD_PATH); // and no files other tests downloaded
		// listFiles is called only on a directory, so a missing folder, or a plain file left where
		// it should be, gives an empty loop.
		for (File f : folder.isDirectory() ? folder.listFiles() : new File[0]) {
			f.delete();
		}
		folder.delete();
	}

	@After
	public void releaseFiles() {
		// A test that fails while files are held would otherwise leave the server holding them for
		// the next test.
		server.holdFiles(false);
	}

	@Test
	public void downloadStopsResumesAndInstalls() {
		GameListActivity list = typeList(2);
		GameDetailActivity detail = detail(14);
		Button install = detail.findViewById(R.id.installBtn);
		// Holding the files keeps the download running, so it can be paused at a percentage from 1
		// to 99, as the regex below accepts.
		server.holdFiles(true);
		install.performClick();
		runService();
		waitFor("progress", () -> install.getText().toString().matches("[1-9]\\d?%"));
		String shown = install.getText().toString();
		// The list row shows the same progress as the detail button.
		assertEquals(shown, btn(list, 14).getText().toString());
		// A second tap on the running download sends another command, which runService passes to
		// the same service, and the download stops.
		install.performClick();
		runService();
		server.holdFiles(false);
		waitFor("stopped", () -> "继续".equals(install.getText().toString()) && "继续".equals(btn(list, 14).getText().toString()));
		GameListActivity again = typeList(2);
		assertEquals("继续", btn(again, 14).getText().toString());
		// A newly opened list still shows the paused state, and the row's progress bar, found by
		// tag pb14, holds the percentage shown at the pause.
		assertEquals(shown, ((ProgressBar) again.findViewById(R.id.game_list).findViewWithTag("pb14")).getProgress() + "%");
		btn(again, 14).performClick();
		runService();
		waitFor("finished", () -> "安装".equals(btn(again, 14).getText().toString()));
		// The finished download starts the installer with the APK's file URI; 46 KiB is 32 KiB
		// plus 14 KiB for game 14.
		File apk = new File(shadowOf(app).getNextStartedActivity().getData().getPath());
		assertEquals(32 * 1024 + 14 * 1024, apk.length());
		// After the package appears, both buttons switch to play, and by default the APK is
		// deleted.
		installed("com.example.game14");
		waitFor("play", () -> "去玩".equals(btn(again, 14).getText().toString()) && "去玩".equals(install.getText().toString()));
		assertFalse(apk.exists());
		// Report fields 12 and 13 hold a code and the game id; these tests expect code 2 after an
		// install, 1 after starting a game and 3 after a removal.
		waitFor("report", () -> lastReport().subList(12, 14).equals(List.of("2", "14")));
	}

	@Test
	public void playStartsTheGameAndReportsIt() {
		ComponentName game = new ComponentName("com.example.game13", "com.example.game13.Main");
		// A launcher activity for game 13 makes its row offer play, and tapping it starts that
		// component.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
		GameListActivity list = typeList(2);
		assertEquals("去玩", btn(list, 13).getText().toString());
		btn(list, 13).performClick();
		assertEquals(game, shadowOf(list).getNextStartedActivity().getComponent());
		waitFor("report", () -> lastReport().subList(12, 14).equals(List.of("1", "13")));
	}

	@Test
	public void myGamesListsWhatThisDeviceDownloaded() {
		// A device id built from a fresh phone number starts this test with an empty my-games
		// list.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev" + newPhone());
		// Menu item 2 on the account tab opens my games.
		MyGameActivity mine = fromAccountMenu(2, MyGameActivity.class);
		waitFor("no games yet", () -> mine.findViewById(R.id.listnull).getVisibility() == View.VISIBLE);
		GameListActivity list = typeList(4);
		btn(list, 23).performClick();
		runService();
		waitFor("finished", () -> "安装".equals(btn(list, 23).getText().toString()));
		ListView games = mine.findViewById(R.id.game_list);
		// Toasts are cleared so that waitForListEnd only sees the end-of-list toast from this
		// refresh.
		ShadowToast.reset();
		pullToRefresh(mine, games);
		waitFor("my games", () -> games.getChildCount() == 1);
		assertEquals(View.GONE, mine.findViewById(R.id.listnull).getVisibility());
		waitForListEnd();
		assertEquals("塔防前线", ((TextView) games.getChildAt(0).findViewById(R.id.HotGameItem_name)).getText().toString());
	}

	@Test
	public void redirectingGameUrlIsFollowedToTheApk() {
		GameListActivity list = typeList(3);
		btn(list, 20).performClick();
		runService();
		waitFor("finished", () -> "安装".equals(btn(list, 20).getText().toString()));
		File apk = new File(shadowOf(app).getNextStartedActivity().getData().getPath());
		assertEquals("com.example.game20.apk", apk.getName());
		assertEquals(32 * 1024 + 20 * 1024, apk.length());
	}

	@Test
	public void downloadErrors() throws Exception {
		// With storage removed the download fails at once, the button offers retry, and a toast
		// reports the missing card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		GameDetailActivity detail = detail(15);
		Button install = detail.findViewById(R.id.installBtn);
		install.performClick();
		runService();
		waitFor("no card", () -> "重试".equals(install.getText().toString()));
		assertEquals("下载失败,未检测到SD卡！", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(DownloadService.DOWNLOAD_PATH);
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile()); // a file where the download folder should be: nothing can be written
		GameListActivity list = typeList(2);
		install.performClick();
		runService();
		// The failure shows on the detail button and on the row of the list opened after it.
		waitFor("failed", () -> "重试".equals(install.getText().toString()) && "重试".equals(btn(list, 15).getText().toString()));
		folder.delete();
		// Once the blocking file is removed, a retry from the list row completes; 47 KiB is 32 KiB
		// plus 15 KiB.
		btn(list, 15).performClick();
		runService();
		waitFor("retried", () -> "安装".equals(install.getText().toString()));
		assertEquals(32 * 1024 + 15 * 1024, new File(shadowOf(app).getNextStartedActivity().getData().getPath()).length());
	}

	@Test
	public void offWifiTheRemindDialogAsksFirst() {
		// On mobile data a tap asks first with the remind dialog.
		wifi(ConnectivityManager.TYPE_MOBILE);
		GameDetailActivity detail = detail(25);
		detail.findViewById(R.id.installBtn).performClick();
		dialogButton(app.getString(R.string.cancel)).performClick();
		// Cancel starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		detail.findViewById(R.id.installBtn).performClick();
		dialogButton(app.getString(R.string.go_ahead)).performClick();
		assertEquals("action_start", shadowOf(app).getNextStartedService().getAction());
		GameListActivity list = typeList(4);
		btn(list, 24).performClick();
		dialogButton(app.getString(R.string.go_ahead)).performClick();
		assertEquals("action_start", shadowOf(app).getNextStartedService().getAction());
		// With key_go_head_download false, the next tap starts the download without a new dialog,
		// so the latest dialog is still the earlier one.
		AppPreferences.instance().putBoolean("key_go_head_download", false);
		Dialog asked = ShadowDialog.getLatestDialog();
		btn(list, 22).performClick();
		assertEquals(asked, ShadowDialog.getLatestDialog());
		assertEquals("action_start", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void installAndRemovalRecords() {
		// With key_delete_apk false, the APK is kept after the install.
		AppPreferences.instance().putBoolean("key_delete_apk", false);
		GameListActivity list = typeList(3);
		btn(list, 18).performClick();
		runService();
		waitFor("finished", () -> "安装".equals(btn(list, 18).getText().toString()));
		File apk = new File(shadowOf(app).getNextStartedActivity().getData().getPath());
		installed("com.example.game18");
		waitFor("play", () -> "去玩".equals(btn(list, 18).getText().toString()));
		assertTrue(apk.exists());
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game18", true); // an update in place: removed, then added
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game18", true);
		// The replacing pair leaves the row on play.
		waitFor("updated", () -> "去玩".equals(btn(list, 18).getText().toString()));
		// The package is deleted before the broadcast without EXTRA_REPLACING, which turns the row
		// back to install and sends report code 3.
		shadowOf(app.getPackageManager()).deletePackage("com.example.game18");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game18");
		waitFor("removed", () -> "安装".equals(btn(list, 18).getText().toString()));
		waitFor("report", () -> lastReport().subList(12, 14).equals(List.of("3", "18")));
		GameDetailActivity detail = detail(18);
		assertEquals("安装", ((Button) detail.findViewById(R.id.installBtn)).getText().toString());
	}

	@Test
	public void aTapOnARowAtOneHundredPercentInstallsTheGame() {
		GameListActivity list = typeList(4);
		// A progress broadcast of 100 for game 22 brings the row to 100% without a download; the
		// tap then goes through the service, which must supply the full 54 KiB APK to the
		// installer.
		app.sendBroadcast(new Intent(DownloadService.ACTION_UPDATE).putExtra("id", 22).putExtra("finished", 100));
		waitFor("100%", () -> "100%".equals(btn(list, 22).getText().toString()));
		btn(list, 22).performClick();
		runService();
		waitFor("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(32 * 1024 + 22 * 1024, new File(shadowOf(app).getNextStartedActivity().getData().getPath()).length());
	}

	@Test
	public void aGameUrlWithoutExtensionIsFollowedToTheApk() {
		HotGameModel game = new HotGameModel();
		game.setGame_id(20);
		game.setGame_package("com.example.game20");
		// The URL has no .apk extension, yet the saved file is named after the package.
		game.setGame_url(server.baseUrl() + "/dl/20");
		// Starts the service directly, with the game as the fileInfo extra and no screen involved.
		app.startService(new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_START).putExtra("fileInfo", game));
		runService();
		waitFor("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("com.example.game20.apk", new File(shadowOf(app).getNextStartedActivity().getData().getPath()).getName());
	}

	private static Button dialogButton(String text) {
		ArrayList<View> found = new ArrayList<>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.removeIf(v -> !(v instanceof Button)); // the message may hold the same words
		// Throws if the latest dialog has no button with that text.
		return (Button) found.get(0);
	}

	private GameDetailActivity detail(int gameId) {
		GameDetailActivity detail = open(GameDetailActivity.class, new Intent().putExtra("gameId", gameId));
		// The fav view turning visible is taken as the sign that the detail has loaded.
		waitFor("detail", () -> detail.findViewById(R.id.fav).getVisibility() == View.VISIBLE);
		return detail;
	}

	private static List<String> lastReport() {
		List<List<String>> all = server.reports();
		// Throws on an empty report list.
		return all.get(all.size() - 1);
	}

	private GameListActivity typeList(int type) {
		// Rows appear once the answer for that type id has arrived.
		GameListActivity list = open(GameListActivity.class, new Intent().putExtra("type_name", "t").putExtra("type_id", type));
		ListView rows = list.findViewById(R.id.game_list);
		waitFor("rows", () -> rows.getChildCount() > 0);
		return list;
	}

	private static TextView btn(GameListActivity list, int gameId) {
		// Each row's action button carries the tag pt plus the game id, and its progress bar
		// carries pb plus the id.
		return list.findViewById(R.id.game_list).findViewWithTag("pt" + gameId);
	}

	/** The service as Android runs it: one instance gets every start command. */
	private void runService() {
		// Takes, and consumes, the oldest start intent not yet handled.
		Intent i = shadowOf(app).getNextStartedService();
		if (service == null) {
			service = Robolectric.buildService(DownloadService.class, i).create();
		}
		// Every command uses flags 0 and start id 1.
		service.withIntent(i).startCommand(0, 1);
	}

	private void installed(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// The package is registered before the broadcast, so it already counts as installed when
		// the app handles ACTION_PACKAGE_ADDED.
		shadowOf(app.getPackageManager()).installPackage(info);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, pkg);
	}

	private void wifi(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected active network of the given type, Wi-Fi or mobile, which decides
		// whether a tap asks first.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}
}
