/*
 * Opens game 2's detail, waits for its name to load, taps share and checks that a chooser wraps an
 * ACTION_SEND intent whose text contains that game's name.
 */
package com.minelor.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.minelor.activity.GameDetailActivity;

import org.junit.Test;

/** Job 24: share a game. */
public class ShareTest extends AppTest {
	@Test
	public void shareIconOffersTheGamesText() {
		GameDetailActivity detail = open(GameDetailActivity.class, new Intent().putExtra("gameId", 2));
		TextView name = detail.findViewById(R.id.gameDetail_name);
		waitFor("game detail", () -> name.length() > 0);
		detail.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual share intent in its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("我正在任礼游上玩星海远航快来玩吧", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
