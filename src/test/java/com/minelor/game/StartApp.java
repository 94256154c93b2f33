package com.minelor.game;

import android.widget.ListView;
import android.widget.TextView;

import com.minelor.activity.MainActivity;
import com.minelor.model.HomeGiftModel;

import org.junit.Test;

/**
 * The README's start command: the API stand-in on loopback, then LocalApplication and MainActivity
 * under Robolectric; prints what the home screen shows. Not part of the test suite (no *Test name).
 */
public class StartApp extends AppTest {
	@Test
	public void run() {
		MainActivity main = open(MainActivity.class, null);
		ListView gifts = main.findViewById(R.id.Home_list);
		waitFor("the home screen's gifts", () -> gifts.getAdapter().getCount() > 0);
		System.out.println("Home screen (" + main.getString(R.string.app_name) + "), search box: "
				+ ((TextView) main.findViewById(R.id.search)).getText());
		for (int i = 0; i < gifts.getAdapter().getCount(); i++) {
			HomeGiftModel gift = (HomeGiftModel) gifts.getAdapter().getItem(i);
			System.out.println("  礼包: " + gift.getGift_name() + " — " + gift.getGift_info() + " (剩余 " + gift.getGift_progress() + "%)");
		}
	}
}
