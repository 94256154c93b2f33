/*
 * Checks that starting the app, opening a game detail and a gift detail, installing a downloaded
 * package and backing out each send one report to the server. It also checks that every report
 * carries the same device fields and a valid check value. The server's report list is shared by
 * all tests, so mine() keeps only the reports that carry this test's device id.
 */
package com.minelor.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import com.minelor.activity.GameDetailActivity;
import com.minelor.activity.GiftDetailsActivity;
import com.minelor.activity.MainActivity;
import com.minelor.application.LocalApplication;
import com.minelor.db.DownloadProgress;
import com.minelor.util.EncryptUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/** Job 25: reports. */
public class ReportTest extends AppTest {
	/**
	 * Set below as the shadow telephony manager's device id; mine() keeps only reports whose
	 * device field, index 3, equals it.
	 */
	private static final String DEVICE = "860000000000025";

	@Test
	public void startDetailViewsInstallAndStopReachTheStandInWithTheDeviceFields() throws Exception {
		String phone = newUserLoggedIn();
		shadowOf(LocalApplication.getInstance().telephonyManager).setDeviceId(DEVICE);
		MainActivity main = open(MainActivity.class, null);
		open(GameDetailActivity.class, new Intent().putExtra("gameId", 4));
		open(GiftDetailsActivity.class, new Intent().putExtra("gift_id", 11));
		// This download row ties com.example.game5 to game 5; the expected reportgame entry, type
		// 2 for game 5 with this package, depends on it.
		LocalApplication.getInstance().dbUtils.save(new DownloadProgress(5, "report5.apk", "com.example.game5", 100, "", 0));
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game5");
		// Two back presses in a row close MainActivity, which is what yields the stop report
		// "report 1 0".
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		waitFor("five reports", () -> mine().size() == 5);
		TreeSet<String> seen = new TreeSet<>();
		for (List<String> r : mine()) {
			// action, model, subscriber, device, mac, phone, channel, signature, time, check, brand, sdk, type, id[, package]
			assertEquals(List.of(Build.MODEL, DEVICE, phone, "qq", Build.BRAND, "" + Build.VERSION.SDK_INT),
					List.of(r.get(1), r.get(3), r.get(5), r.get(6), r.get(10), r.get(11)));
			String mac = r.get(4);
			assertEquals(EncryptUtil.getMd5Value(mac.substring(mac.length() - 4) + r.get(8)), r.get(9));
			assertEquals(32, r.get(7).length());
			// Keeps the action plus the type, id and optional package. The TreeSet sorts these
			// strings, so the assertion does not depend on the order the reports arrive in.
			// "report ..." sorts before "reportgame" because a space comes before "g".
			seen.add(String.join(" ", r.subList(0, 1)) + " " + String.join(" ", r.subList(12, r.size())));
		}
		assertEquals("[report 0 0, report 1 0, report 2 4, report 3 11, reportgame 2 5 com.example.game5]", seen.toString());
	}

	/** The reports the stand-in recorded from this test's device. */
	private static List<List<String>> mine() {
		List<List<String>> mine = new ArrayList<>();
		for (List<String> r : server.reports()) {
			if (r.get(3).equals(DEVICE)) {
				mine.add(r);
			}
		}
		return mine;
	}
}
