package com.minelor.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.minelor.activity.MainActivity;
import com.minelor.stub.ApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	static ApiServer server;

	@BeforeClass
	public static void start() {
		if (server == null) {
			server = ApiServer.start(0);
			System.setProperty("minelor.api.url", server.baseUrl());
		}
	}

	@Test
	public void home() throws Exception {
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = a.findViewById(R.id.Home_list);
		for (int i = 0; i < 300 && list.getAdapter().getCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(list.getAdapter().getCount() > 0);
	}
}
