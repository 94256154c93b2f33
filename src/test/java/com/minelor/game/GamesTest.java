/*
 * Drives the games tab of the main screen, a per-type game list, the game detail screen and
 * favourites under Robolectric, checking what lists and views hold after each tap, scroll or pull.
 * Later screens are opened from the intents that earlier taps started, so each step depends on the
 * one before it having started its activity. The private helpers do the shared work: page fetches
 * a pager's fragment by index, rows counts a list's data rows, text reads a TextView, pull forces
 * a pull-to-refresh, and url reads a WebView's last loaded address.
 */
package com.minelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minelor.activity.GalleryActivity;
import com.minelor.activity.GameDetailActivity;
import com.minelor.activity.GameListActivity;
import com.minelor.activity.LoginActivity;
import com.minelor.activity.MainActivity;
import com.minelor.activity.MyFavActivity;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7–9: the game lists, game detail and favourites. */
public class GamesTest extends AppTest {
	/**
	 * Walks the three pager pages. The first pages from 10 to 20 rows and drops back to 10 after a
	 * pull. The second shows its own first game. The third is a grid of four types, and tapping
	 * its first type opens a list that pages from 10 to 12.
	 */
	@Test
	public void gamesTabPagesHotFirstAndTypeLists() {
		MainActivity main = open(MainActivity.class, null);
		ViewPager pager = gamesTab(main);
		ListView hot = page(pager, 0).getView().findViewById(R.id.HotGame_list);
		// Both conditions are needed: rows counts adapter data, while getChildCount shows a row
		// view has been laid out, so getChildAt(0) is not null.
		waitFor("hot page 1", () -> rows(hot) == 10 && hot.getChildCount() > 0);
		// Only the suffix is checked, so the number in front of it may take any value.
		assertTrue(text(hot.getChildAt(0), R.id.HotGameItem_download).endsWith("次下载 | "));
		// Selecting index 9, the tenth row, brings the list's end into view, and that is what
		// loads the next page here: 10 + 10 gives 20.
		hot.setSelection(9);
		waitFor("hot page 2", () -> rows(hot) == 20);
		// A refresh replaces the rows rather than appending to them, which is why the count
		// returns to 10.
		pull(page(pager, 0), hot);
		waitFor("hot refreshed", () -> rows(hot) == 10);
		// Both pages use the id HotGame_list, so each lookup is done on that page's own view to
		// tell the lists apart.
		ListView first = page(pager, 1).getView().findViewById(R.id.HotGame_list);
		waitFor("first page 1", () -> rows(first) == 10 && first.getChildCount() > 0);
		assertEquals("王国建造者", text(first.getChildAt(0), R.id.HotGameItem_name));
		GridView types = page(pager, 2).getView().findViewById(R.id.GameType_Glist);
		waitFor("type cells", () -> types.getChildCount() == 4);
		assertEquals("12个游戏", text(types.getChildAt(0), R.id.GameTypeItem_count));
		types.getChildAt(0).performClick();
		// Opening the list with the intent the cell tap started makes it see the same extras a
		// real tap would pass.
		GameListActivity list = open(GameListActivity.class, shadowOf(main).getNextStartedActivity());
		ListView games = list.findViewById(R.id.game_list);
		waitFor("type page 1", () -> rows(games) == 10);
		games.setSelection(9);
		// 10 + 2 = 12 rows, matching the "12个游戏" count shown on the tapped cell.
		waitFor("type page 2", () -> rows(games) == 12);
	}

	/**
	 * After both pages hold a page of rows, the network goes off and each page is pulled. The test
	 * passes once each PtrFrameLayout stops refreshing, so a failed pull must still end.
	 */
	@Test
	public void aPullThatFailsOnTheHotAndNewPagesEnds() {
		ViewPager pager = gamesTab(open(MainActivity.class, null));
		// Both pages are filled first, because pull waits for a settled list with no footer before
		// it starts.
		for (int n = 0; n < 2; n++) {
			ListView games = page(pager, n).getView().findViewById(R.id.HotGame_list);
			waitFor("page 1", () -> rows(games) == 10);
		}
		offline();
		for (int n = 0; n < 2; n++) {
			PtrFrameLayout ptr = pull(page(pager, n), page(pager, n).getView().findViewById(R.id.HotGame_list));
			waitFor("the failed pull's end", () -> !ptr.isRefreshing());
		}
	}

	/**
	 * Opens a type list by extras, taps its first row, and checks the detail: text fields, the
	 * three pictures with the gallery they open, the gift list, and the two web tabs' URLs.
	 */
	@Test
	public void gameDetailShowsFieldsAndFourTabs() {
		GameListActivity list = open(GameListActivity.class, new Intent().putExtra("type_name", "角色扮演").putExtra("type_id", 1));
		ListView games = list.findViewById(R.id.game_list);
		waitFor("rows", () -> games.getChildCount() > 0);
		games.getChildAt(0).findViewById(R.id.layout).performClick();
		configLoaded();
		GameDetailActivity detail = open(GameDetailActivity.class, shadowOf(list).getNextStartedActivity());
		View top = detail.getWindow().getDecorView();
		// The name stays empty until the detail's data arrives, so a non-empty name marks the
		// load.
		waitFor("detail", () -> text(top, R.id.gameDetail_name).length() > 0);
		assertEquals("像素勇者", text(top, R.id.gameDetail_name));
		assertEquals("复古像素风的冒险旅程", text(top, R.id.gameDetail_info));
		// Type name, any download count, then size 33.0KB, with each literal pipe escaped for the
		// regex.
		assertTrue(text(top, R.id.gameDetail_download).matches("角色扮演 \\| .*次下载 \\| 33.0KB"));
		ViewPager pager = detail.findViewById(R.id.gameDetail_Vp_content);
		// Page 1 having a view shows the pager has built the first two pages, so page 0 can be
		// read.
		waitFor("intro", () -> page(pager, 1).getView() != null);
		assertTrue(text(page(pager, 0).getView(), R.id.tv_appIntroduction).startsWith("操控小小勇者"));
		AdapterView<?> pics = page(pager, 0).getView().findViewById(R.id.piclist);
		waitFor("pictures", () -> pics.getChildCount() == 3);
		// Position 1 is the second picture; the gallery titles it 1-based over three pictures,
		// giving "2/3".
		pics.performItemClick(pics.getChildAt(1), 1, 1);
		GalleryActivity gallery = open(GalleryActivity.class, shadowOf(detail).getNextStartedActivity());
		waitFor("gallery at picture 2", () -> "2/3".equals(text(gallery.getWindow().getDecorView(), R.id.gallery_title)));
		ListView gifts = page(pager, 1).getView().findViewById(R.id.Gifts_list);
		waitFor("the game's gifts", () -> rows(gifts) == 2);
		// This tap is what makes the pager create pages 2 and 3, whose WebViews then carry the
		// game id 1 in their URLs.
		detail.findViewById(R.id.gameDetail_valueActivity).performClick();
		waitFor("web tabs", () -> page(pager, 3).getView() != null);
		assertEquals(server.baseUrl() + "/page/gift_strategy.html?id=1", url(page(pager, 2)));
		assertEquals(server.baseUrl() + "/page/game_activity.html?id=1", url(page(pager, 3)));
	}

	/**
	 * A guest tap on the star asks for login, and the detail reloads once login's result is handed
	 * back. A second tap sets the star to fav_s, and the refreshed favourites list then shows that
	 * game. A fresh detail shows the saved star, and a third tap clears it.
	 */
	@Test
	public void favouriteNeedsLoginTogglesAndIsListed() throws Exception {
		String phone = newPhone();
		signUp(phone, "abc123");
		GameDetailActivity detail = open(GameDetailActivity.class, new Intent().putExtra("gameId", 17));
		ImageView star = detail.findViewById(R.id.fav);
		waitFor("detail", () -> star.getVisibility() == View.VISIBLE);
		star.performClick();
		// The star started login for a result; this same intent is passed back to receiveResult so
		// the detail can match the result to its request.
		Intent login = shadowOf(detail).getNextStartedActivityForResult().intent;
		LoginActivity la = open(LoginActivity.class, login);
		((EditText) la.findViewById(R.id.et_phoneNum)).setText(phone);
		((EditText) la.findViewById(R.id.et_pasword)).setText("abc123");
		la.findViewById(R.id.btn_login).performClick();
		waitFor("login", () -> la.isFinishing());
		// Robolectric does not pass results between activities by itself, so login's result code
		// and data are handed to the detail here.
		shadowOf(detail).receiveResult(login, shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());
		waitFor("reload", () -> detail.findViewById(R.id.loading).getVisibility() == View.GONE);
		MyFavActivity favs = fromAccountMenu(3, MyFavActivity.class);
		ListView list = favs.findViewById(R.id.game_list);
		waitFor("no favourites yet", () -> favs.findViewById(R.id.listnull).getVisibility() == View.VISIBLE);
		star.performClick();
		// getCreatedFromResId tells which drawable the star shows: fav_s when set, fav when not.
		waitFor("faved", () -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.fav_s);
		// Clears earlier toasts so that only those raised after the refresh are seen by what
		// follows.
		ShadowToast.reset();
		pullToRefresh(favs, list);
		waitFor("fav list", () -> list.getChildCount() == 1);
		assertEquals(View.GONE, favs.findViewById(R.id.listnull).getVisibility());
		waitForListEnd();
		assertEquals("彩色泡泡", text(list.getChildAt(0), R.id.HotGameItem_name));
		// A new detail for the same game shows whether the favourite was stored, not just drawn on
		// the old screen.
		GameDetailActivity again = open(GameDetailActivity.class, new Intent().putExtra("gameId", 17));
		ImageView star2 = again.findViewById(R.id.fav);
		waitFor("saved star", () -> star2.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.fav_s, shadowOf(star2.getDrawable()).getCreatedFromResId());
		star2.performClick();
		waitFor("unfaved", () -> shadowOf(star2.getDrawable()).getCreatedFromResId() == R.drawable.fav);
	}

	/**
	 * Looks the pager up again after the wait because the lambda's lookup is not kept. Waiting for
	 * page 2's view means all three pages exist when the pager is returned.
	 */
	private static ViewPager gamesTab(MainActivity main) {
		main.findViewById(R.id.tab_game).performClick();
		waitFor("games tab", () -> main.findViewById(R.id.game_Vp_content) != null);
		ViewPager pager = main.findViewById(R.id.game_Vp_content);
		waitFor("pages", () -> page(pager, 2).getView() != null);
		return pager;
	}

	/**
	 * A pull to refresh on the page's list, at its top once no page is loading, with the header's
	 * moves made at once: Robolectric's clock stands still while the looper runs, so a moving
	 * header would never arrive.
	 */
	private static PtrFrameLayout pull(Fragment page, ListView list) {
		list.setSelection(0);
		// setSelection only takes effect at the next layout, so the pull waits until layout has
		// run, the top row is first, and no footer is attached.
		waitFor("the top of the list", () -> !list.isLayoutRequested() && list.getFirstVisiblePosition() == 0 && list.getFooterViewsCount() == 0);
		PtrFrameLayout ptr = page.getView().findViewById(R.id.ptr);
		// A zero close duration lets the header shut as soon as the refresh completes.
		ptr.setDurationToCloseHeader(0);
		ptr.autoRefresh(true, 0);
		return ptr;
	}

	private static String url(Fragment page) {
		// The Robolectric shadow records the URL last passed to the WebView, which is what the
		// tab's address is checked against.
		return shadowOf((WebView) page.getView().findViewById(R.id.web)).getLastLoadedUrl();
	}

	private static Fragment page(ViewPager pager, int n) {
		// Asks the pager's adapter for the item at position n. The cast means the adapter must
		// hold fragments.
		return (Fragment) pager.getAdapter().instantiateItem(pager, n);
	}

	private static int rows(ListView list) {
		// A list with no adapter yet counts as 0. Otherwise the adapter is taken as one ListView
		// wrapped for headers or footers, and the inner adapter's count leaves those extra rows
		// out.
		return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
