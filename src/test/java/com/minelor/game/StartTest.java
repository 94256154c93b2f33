package com.minelor.game;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.minelor.activity.MainActivity;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void homeShowsTheStandInsGifts() {
		MainActivity main = open(MainActivity.class, null);
		ListView gifts = main.findViewById(R.id.Home_list);
		waitFor("home gifts", () -> gifts.getAdapter().getCount() > 0);
	}

	@Test
	public void newUserLogsIn() throws Exception {
		newUserLoggedIn();
		assertTrue(pref("userkey").length() > 0);
	}
}
