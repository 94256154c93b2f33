/*
 * Covers the app's start and home screen. That means the start and stop reports, the four tabs,
 * the two-press back exit and its time limit, and the home ads and gift list with their click
 * targets. It also covers the home data cached in the Setting table for an offline start. Report
 * counts are taken before and after each action because the server's report list is shared across
 * tests. click() returns the activity intent that each tap starts.
 */
package com.minelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.minelor.activity.GameDetailActivity;
import com.minelor.activity.GiftDetailsActivity;
import com.minelor.activity.GiftsActivity;
import com.minelor.activity.MainActivity;
import com.minelor.activity.SearchActivity;
import com.minelor.activity.WebActivity;
import com.minelor.application.LocalApplication;
import com.minelor.model.Setting;
import com.minelor.view.KenBurnsView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 (start) and 2 (home). */
public class StartTest extends AppTest {
	/**
	 * The five ad views of the home list header, matched in order to the server's ad list.
	 */
	private static final int[] ADS = { R.id.Home_ListHead_top, R.id.Home_ListHead_top0, R.id.Home_ListHead_top1,
			R.id.Home_ListHead_top2, R.id.Home_ListHead_top3 };

	@Test
	public void startReportsShowsHomeSwitchesTabsAndBackTwiceExits() {
		// Counts are taken before opening, since earlier tests have already added start (type 0)
		// and stop (type 1) reports.
		int starts = reports("0"), stops = reports("1");
		MainActivity main = open(MainActivity.class, null);
		waitFor("config and start report", () -> !LocalApplication.getInstance().config.getKeyword().isEmpty() && reports("0") > starts);
		assertTrue(main.findViewById(R.id.Home_list).isShown());
		main.findViewById(R.id.account).performClick(); // the home screen's account icon
		waitFor("the account tab", () -> main.findViewById(R.id.phone) != null && main.findViewById(R.id.phone).isShown());
		// Each tab's fragment shows a view of its own: games, account, settings, home.
		int[] tabs = { R.id.tab_game, R.id.tab_account, R.id.tab_setting, R.id.tab_home };
		int[] shown = { R.id.game_rgmenu, R.id.phone, R.id.checkUpdate, R.id.Home_list };
		for (int i = 0; i < tabs.length; i++) {
			int id = shown[i];
			main.findViewById(tabs[i]).performClick();
			waitFor("tab " + i, () -> main.findViewById(id) != null && main.findViewById(id).isShown());
			for (int j = 0; j < shown.length; j++) {
				// For each tab, exactly the view at the same index is shown; the others are
				// missing or hidden.
				assertEquals("tab " + i + " view " + j, i == j, main.findViewById(shown[j]) != null && main.findViewById(shown[j]).isShown());
			}
		}
		back(main);
		assertEquals(main.getString(R.string.exit_again), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
		waitFor("stop report", () -> reports("1") > stops);
	}

	@Test
	public void aSecondBackAfterTwoSecondsOnlyWarnsAgain() throws Exception {
		MainActivity main = open(MainActivity.class, null);
		back(main);
		// Waits past the two-second window. The toast is reset so the assertion sees a toast shown
		// by the second press, not the one left from the first.
		Thread.sleep(2100);
		ShadowToast.reset();
		back(main);
		assertEquals(main.getString(R.string.exit_again), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void homeShowsAdsAndGiftsAndOpensThem() {
		MainActivity main = open(MainActivity.class, null);
		ListView gifts = main.findViewById(R.id.Home_list);
		waitFor("home gifts and ad images", () -> gifts.getAdapter().getCount() > 0 && adImages(main) == ADS.length);
		// The stand-in's ads: game 1, gift 2, a web page, game 13, gift 4.
		Intent game = click(main, ADS[0]), gift = click(main, ADS[1]), web = click(main, ADS[2]);
		assertEquals(GameDetailActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(1, game.getIntExtra("gameId", 0));
		assertEquals(GiftDetailsActivity.class.getName(), gift.getComponent().getClassName());
		assertEquals(2, gift.getIntExtra("gift_id", 0));
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// A web ad opens WebActivity with an address under the server's /page/ path; the server
		// builds that address only for ads of type 1.
		assertTrue(web.getStringExtra("url").startsWith(server.baseUrl() + "/page/"));
		assertEquals(13, click(main, ADS[3]).getIntExtra("gameId", 0));
		assertEquals(4, click(main, ADS[4]).getIntExtra("gift_id", 0));
		assertEquals(GiftsActivity.class.getName(), click(main, R.id.Home_ListHead_SeeMore).getComponent().getClassName());
		assertEquals(SearchActivity.class.getName(), click(main, R.id.search_layout).getComponent().getClassName());
	}

	@Test
	public void theNextStartShowsTheCachedHomeFirstAndWhenOffline() {
		MainActivity first = open(MainActivity.class, null);
		ListView firstGifts = first.findViewById(R.id.Home_list);
		waitFor("home gifts", () -> firstGifts.getAdapter().getCount() > 0);
		int count = firstGifts.getAdapter().getCount();
		offline();
		MainActivity second = open(MainActivity.class, null);
		ListView gifts = second.findViewById(R.id.Home_list);
		// No answer has reached the main thread yet: these rows come from the Setting table.
		assertEquals(count, gifts.getAdapter().getCount());
		// Lets 500 ms of uptime pass so the failing request has had time to come back. The cached
		// rows must still be there afterwards, so a failed request does not clear them.
		long later = SystemClock.uptimeMillis() + 500;
		waitFor("the failed home request", () -> SystemClock.uptimeMillis() > later);
		assertEquals(count, gifts.getAdapter().getCount());
	}

	@Test
	public void aCachedHomeWithSixAdsShowsTheFirstFive() throws Exception {
		JSONArray ads = new JSONArray();
		for (int i = 1; i <= 6; i++) {
			// Six game ads (ad_type 2) that differ only in i and share one image. They are stored
			// under the key "home" and the app starts offline, so only this cached copy can fill
			// the header.
			ads.put(new JSONObject().put("", i).put("ad_img", server.baseUrl() + "/img/ad/1.png").put("ad_type", 2));
		}
		Setting home = new Setting();
		home.setKey("home");
		home.setValue(new JSONObject().put("result", "ok").put("adlist", ads).put("giftlist", new JSONArray()).toString());
		LocalApplication.getInstance().dbUtils.save(home);
		offline();
		MainActivity main = open(MainActivity.class, null);
		// The fifth ad view opens game 5: the header binds the first five ads in list order and
		// leaves the sixth out.
		assertEquals(5, click(main, ADS[4]).getIntExtra("gameId", 0));
	}

	/**
	 * Counts "report" rows whose type field, index 12 after the action at index 0, equals type.
	 */
	private static int reports(String type) {
		int n = 0;
		for (List<String> r : server.reports()) {
			if (r.get(0).equals("report") && r.get(12).equals(type)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Sends both key down and key up, a complete back press.
	 */
	private static void back(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static Intent click(MainActivity main, int id) {
		main.findViewById(id).performClick();
		// Fails at once when the click started no activity, instead of with a later
		// NullPointerException.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static int adImages(MainActivity main) {
		int n = 0;
		for (int id : ADS) {
			KenBurnsView ad = main.findViewById(id);
			// An ad counts once the ImageView that is its first child has a drawable, that is,
			// once its image has loaded.
			n += ((ImageView) ad.getChildAt(0)).getDrawable() != null ? 1 : 0;
		}
		return n;
	}
}
