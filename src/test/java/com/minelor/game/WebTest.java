/*
 * Exercises the app's in-app web views: the game detail's strategy and activity tabs,
 * WebActivity's address handling, title and error view, and the "android" JavaScript bridge whose
 * copy method writes the clipboard. A page load is found by searching the view tree for a WebView
 * whose last loaded URL matches. WebViewClient callbacks are called directly on the shadowed
 * WebView to act out errors, link taps and finished loads.
 */
package com.minelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.minelor.activity.GameDetailActivity;
import com.minelor.activity.WebActivity;
import com.minelor.application.LocalApplication;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 23: web pages. */
public class WebTest extends AppTest {
	@Test
	public void strategyTabLoadsItsPageRetriesAfterAnErrorAndCopies() throws Exception {
		GameDetailActivity detail = gameDetail(1);
		detail.findViewById(R.id.gameDetail_Gift_strategy).performClick();
		// The strategy address is the config's game_gift_url with "?id=" and the game id appended.
		WebView web = waitForPage(detail, "/page/gift_strategy.html?id=1");
		View neterror = ((View) web.getParent()).findViewById(R.id.neterror);

		String url = shadowOf(web).getLastLoadedUrl();
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
		assertEquals(View.VISIBLE, neterror.getVisibility());
		assertEquals(detail.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		// Tapping the error view retries with one reload, and the next finished load hides it.
		// Compare the WebActivity test, where a finish with no retry leaves the view showing.
		neterror.performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		client.onPageFinished(web, url);
		assertEquals(View.GONE, neterror.getVisibility());

		// The page's copy button calls android.copy('<its invitation code>').
		Matcher copy = Pattern.compile("android\\.copy\\('([^']+)'\\)").matcher(page(url));
		assertTrue(copy.find());
		javascript(web, copy.group(1));
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(copy.group(1), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void webActivityAddsHttpKeepsLinksInsideAndKeepsTheErrorUntilRetried() {
		String address = server.baseUrl().replace("http://", "") + "/page/promo.html";
		WebActivity page = open(WebActivity.class, new Intent().putExtra("url", address));
		WebView web = page.findViewById(R.id.web);
		assertEquals("http://" + address, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "暑期活动");
		assertEquals("暑期活动", ((TextView) page.findViewById(R.id.title)).getText().toString());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// true means the WebView handled the link itself: it loads in the same view and no
		// activity starts.
		assertTrue(client.shouldOverrideUrlLoading(web, server.baseUrl() + "/page/about.html"));
		assertEquals(server.baseUrl() + "/page/about.html", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(page).getNextStartedActivity());

		// An error followed by a finished load, with no retry in between, still leaves the error
		// view visible.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", address);
		client.onPageFinished(web, address);
		assertEquals(View.VISIBLE, page.findViewById(R.id.neterror).getVisibility());
	}

	@Test
	public void activityTabLoadsItsPageAndOpensLinksInAWebActivity() {
		GameDetailActivity detail = gameDetail(2);
		detail.findViewById(R.id.gameDetail_valueActivity).performClick();
		WebView web = waitForPage(detail, "/page/game_activity.html?id=2");
		String link = server.baseUrl() + "/page/gift_strategy.html?id=2";
		// Inside the game detail's tab, a link is not loaded in place but opened in a new
		// WebActivity that carries the address.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		Intent opened = shadowOf(detail).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(link, opened.getStringExtra("url"));
	}

	@Test
	public void onlyTheAppsOwnPagesGetTheCopyBridge() {
		WebActivity page = open(WebActivity.class, new Intent().putExtra("url", server.baseUrl() + "/page/promo.html"));
		WebView web = page.findViewById(R.id.web);
		assertNotNull(shadowOf(web).getJavascriptInterface("android"));
		// After navigating to an outside address, the bridge is no longer registered.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/");
		assertNull(shadowOf(web).getJavascriptInterface("android"));

		configLoaded();
		// Pointing game_gift_url outside the server shows that even the app's own strategy tab
		// gets no bridge when the address is not the server's.
		LocalApplication.getInstance().config.setGame_gift_url("https://www.example.com/strategy");
		GameDetailActivity detail = gameDetail(1);
		detail.findViewById(R.id.gameDetail_Gift_strategy).performClick();
		WebView[] strategy = new WebView[1];
		waitFor("strategy page", () -> (strategy[0] = webViewAt(detail.getWindow().getDecorView(), "https://www.example.com/strategy?id=1")) != null);
		assertNull(shadowOf(strategy[0]).getJavascriptInterface("android"));
	}

	private static GameDetailActivity gameDetail(int id) {
		configLoaded();
		GameDetailActivity detail = open(GameDetailActivity.class, new Intent().putExtra("gameId", id));
		waitFor("game detail", () -> ((TextView) detail.findViewById(R.id.gameDetail_name)).length() > 0);
		return detail;
	}

	private static WebView waitForPage(Activity activity, String path) {
		// A one-element array lets the lambda hand the found view out.
		WebView[] found = new WebView[1];
		waitFor(path, () -> (found[0] = webViewAt(activity.getWindow().getDecorView(), server.baseUrl() + path)) != null);
		return found[0];
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView whose last loaded URL
	 * equals url exactly, query string included, or null.
	 */
	private static WebView webViewAt(View view, String url) {
		if (view instanceof WebView) {
			return url.equals(shadowOf((WebView) view).getLastLoadedUrl()) ? (WebView) view : null;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = webViewAt(((ViewGroup) view).getChildAt(i), url);
			if (web != null) {
				return web;
			}
		}
		return null;
	}

	private static String page(String url) throws Exception {
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Calls the page's android.copy(text), as the page's script does. */
	private static void javascript(WebView web, String text) throws Exception {
		Object android = shadowOf(web).getJavascriptInterface("android");
		// getMethod finds copy only if it is public; setAccessible lets invoke reach it even when
		// the bridge object's class is not public.
		Method copy = android.getClass().getMethod("copy", String.class);
		copy.setAccessible(true);
		copy.invoke(android, text);
	}
}
