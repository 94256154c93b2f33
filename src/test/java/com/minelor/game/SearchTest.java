/*
 * Drives the search screens: a search started from the home screen with the prefilled keyword, the
 * stored list of past searches with its delete and clear actions, and the search button that turns
 * into cancel for blank text.
 */
package com.minelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.minelor.activity.MainActivity;
import com.minelor.activity.SearchActivity;
import com.minelor.activity.SearchResultActivity;
import com.minelor.application.LocalApplication;
import com.minelor.db.SearchHistory;

import org.junit.Test;

public class SearchTest extends AppTest {
	@Test
	public void searchFromHomeShowsGamesAndGiftsAndKeepsHistory() {
		MainActivity main = open(MainActivity.class, null);
		// The search screen is opened only once the config's hot-keyword list has arrived, because
		// the prefilled text and the popular grid are checked right after.
		waitFor("config", () -> LocalApplication.getInstance().config.getHotkeyword().size() > 0);
		main.findViewById(R.id.search).performClick();
		SearchActivity search = open(SearchActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("像素勇者", ((EditText) search.findViewById(R.id.et_search)).getText().toString());
		assertEquals(6, ((GridView) search.findViewById(R.id.lv_popular_search)).getAdapter().getCount());

		search.findViewById(R.id.btn_search).performClick();
		SearchResultActivity result = open(SearchResultActivity.class, shadowOf(search).getNextStartedActivity());
		TextView games = result.findViewById(R.id.gameCount);
		waitFor("results", () -> games.getText().length() > 0);
		assertEquals("(1个结果)", games.getText().toString());
		assertEquals("(2个结果)", ((TextView) result.findViewById(R.id.giftCount)).getText().toString());
		assertEquals(2, ((ListView) result.findViewById(R.id.gift_list)).getAdapter().getCount());

		SearchActivity again = open(SearchActivity.class, null);
		assertEquals("像素勇者", historyRow(again, 0));
	}

	@Test
	public void historyKeepsTenNewestFirstDeletesOneAndClears() {
		for (int i = 1; i <= 12; i++) {
			SearchHistory.cacheHistory("w" + i);
		}
		// Searching w5 again moves it to the front instead of adding a copy. With ten rows kept,
		// the list is w5, w12, w11 … w6, w4, w3, so row 9 is w3. A duplicate w5 would instead
		// leave w4 there.
		SearchHistory.cacheHistory("w5");
		SearchActivity search = open(SearchActivity.class, null);
		ListView history = search.findViewById(R.id.lv_historical_records);
		assertEquals(10, history.getAdapter().getCount());
		assertEquals("w5", historyRow(search, 0));
		assertEquals("w12", historyRow(search, 1));
		assertEquals("w3", historyRow(search, 9));

		// Deletes row 1 (w12) with its own delete button. The old activity's adapter changes in
		// place, so its row 1 becomes w11, while a new activity reads the stored nine.
		history.getAdapter().getView(1, null, history).findViewById(R.id.delete).performClick();
		assertEquals(9, open(SearchActivity.class, null).<ListView>findViewById(R.id.lv_historical_records).getAdapter().getCount());
		assertEquals("w11", historyRow(search, 1));

		search.findViewById(R.id.clearHistory).performClick();
		assertEquals(0, open(SearchActivity.class, null).<ListView>findViewById(R.id.lv_historical_records).getAdapter().getCount());
	}

	@Test
	public void blankSearchTurnsTheButtonToCancel() {
		SearchActivity search = open(SearchActivity.class, null);
		EditText text = search.findViewById(R.id.et_search);
		TextView button = search.findViewById(R.id.btn_search);
		text.setText("勇者");
		assertEquals(search.getString(R.string.search), button.getText().toString());
		// Whitespace-only text counts as blank: the button switches to cancel, and clicking it
		// finishes the screen without starting a search.
		text.setText("  ");
		assertEquals(search.getString(R.string.cancel), button.getText().toString());
		button.performClick();
		assertTrue(search.isFinishing());
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading the ListView's children, so a
	 * row can be read whether or not it has been laid out.
	 */
	private static String historyRow(SearchActivity search, int i) {
		ListView list = search.findViewById(R.id.lv_historical_records);
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.content)).getText().toString();
	}
}
