/*
 * Covers the gift area list, claiming a gift by typing back a code a dialog shows, the gift detail
 * screen and the user's own gifts, checking toasts, dialogs, row labels and the clipboard. Rows
 * are found by gift id through row, which scans the adapter's HomeGiftModel items, scrolls the
 * match into view and returns its child view. A claim runs through enterCode, which types the
 * shown code (or a different one) and confirms. claimWithShownCode builds on it: it waits for the
 * answer dialog, cuts the code out of that dialog's message and presses its copy button.
 */
package com.minelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minelor.activity.GiftDetailsActivity;
import com.minelor.activity.GiftsActivity;
import com.minelor.activity.LoginActivity;
import com.minelor.activity.MainActivity;
import com.minelor.activity.MyGiftDetailActivity;
import com.minelor.activity.MyGiftsActivity;
import com.minelor.model.HomeGiftModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 3 (gift area), 4 (claiming), 5 (gift detail) and 6 (my gifts). The stand-in lists twelve
 * gifts, ids 1–12 in order; gift 6 has none left. Each run claims one code of gifts 8, 9, 10 and
 * 12 (leave those to these tests).
 */
public class GiftTest extends AppTest {

	/**
	 * Page 1 holds 10 gifts, and scrolling to index 9 adds 2 more. Scrolling to the last row,
	 * index 11, asks for another page and gets the have_no_more toast. A pull then leaves page 1
	 * only.
	 */
	@Test
	public void giftAreaPagesRefreshesAndRunsOutOfMore() {
		// This test enters the area through the home tab's see-more link; the others open it with
		// no intent.
		GiftsActivity gifts = open(GiftsActivity.class, seeMore());
		ListView list = gifts.findViewById(R.id.Gifts_list);
		waitFor("page 1", () -> rows(list) == 10);
		list.setSelection(9);
		waitFor("page 2", () -> rows(list) == 12);
		list.setSelection(11);
		waitFor("no more", () -> gifts.getString(R.string.have_no_more).equals(ShadowToast.getTextOfLatestToast()));
		pullToRefresh(gifts, list);
		waitFor("page 1 again", () -> rows(list) == 10);
	}

	/**
	 * Starting offline shows the net-error view and toast, and tapping the view once online loads
	 * page 1 and hides it. A failed page 2 then leaves the 10 rows with the view still hidden, and
	 * after a refresh page 2 loads.
	 */
	@Test
	public void netErrorViewRetriesAndAFailedPageLeavesTheListToRefresh() {
		offline();
		GiftsActivity gifts = open(GiftsActivity.class, null);
		ListView list = gifts.findViewById(R.id.Gifts_list);
		View netError = gifts.findViewById(R.id.neterror);
		waitFor("net-error view", () -> netError.getVisibility() == View.VISIBLE);
		assertEquals(gifts.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		online();
		netError.performClick();
		waitFor("page 1", () -> rows(list) == 10);
		assertEquals(View.GONE, netError.getVisibility());
		offline();
		// Clears the first failure's toast so that it cannot satisfy the next wait.
		ShadowToast.reset();
		list.setSelection(9);
		waitFor("failed page 2", () -> gifts.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
		// A failed next page keeps the rows already shown; here only the first load's failure
		// brought up the net-error view.
		assertEquals(10, rows(list));
		assertEquals(View.GONE, netError.getVisibility());
		online();
		pullToRefresh(gifts, list);
		// The refreshed list has to be laid out again before the scroll to index 9, so that this
		// scroll is the one that asks for page 2.
		waitFor("page 1 again", () -> !list.isLayoutRequested());
		list.setSelection(9);
		waitFor("page 2 after the failure", () -> rows(list) == 12);
	}

	/**
	 * Claims gift 8 from a home row. The code must land on the clipboard, the row must read
	 * have_recevie and be disabled, and the remaining percentage must fall.
	 */
	@Test
	public void claimFromAHomeRowShowsAndCopiesTheCode() throws Exception {
		newUserLoggedIn();
		MainActivity main = open(MainActivity.class, null);
		ListView list = main.findViewById(R.id.Home_list);
		waitFor("home gifts", () -> rows(list) > 0);
		// The percentage is read before the claim so it can be compared with the value afterwards.
		String before = text(row(list, 8), R.id.Home_ListItem_Progress_Text);
		row(list, 8).findViewById(R.id.Home_ListItem_Status).performClick();
		String code = claimWithShownCode();
		assertEquals(code, clipboard());
		// row is called again each time because list rows are recycled views, so an earlier View
		// may now show another gift.
		waitFor("claimed row", () -> text(row(list, 8), R.id.Home_ListItem_Status).equals(main.getString(R.string.have_recevie)));
		assertFalse(row(list, 8).findViewById(R.id.Home_ListItem_Status).isEnabled());
		// percent keeps only the digits, so "剩余:45%" gives 45; claiming a code must leave a lower
		// number.
		assertTrue(percent(text(row(list, 8), R.id.Home_ListItem_Progress_Text)) < percent(before));
	}

	/**
	 * A guest's tap on gift 9 starts login for a result. After login, a wrong code leaves the same
	 * dialog as the latest one and claims nothing. Then the shown code claims normally.
	 */
	@Test
	public void aGuestLogsInFirstAndAWrongCodeClaimsNothing() throws Exception {
		GiftsActivity gifts = open(GiftsActivity.class, null);
		ListView list = gifts.findViewById(R.id.Gifts_list);
		waitFor("gifts", () -> rows(list) == 10);
		row(list, 9).findViewById(R.id.Home_ListItem_Status).performClick();
		Intent login = shadowOf(gifts).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		String phone = newPhone();
		signUp(phone, "abc123");
		LoginActivity screen = open(LoginActivity.class, login);
		((EditText) screen.findViewById(R.id.et_phoneNum)).setText(phone);
		((EditText) screen.findViewById(R.id.et_pasword)).setText("abc123");
		screen.findViewById(R.id.btn_login).performClick();
		waitFor("login", () -> screen.isFinishing());
		// Only the result code is passed back; the result data is null.
		shadowOf(gifts).receiveResult(login, shadowOf(screen).getResultCode(), null);
		row(list, 9).findViewById(R.id.Home_ListItem_Status).performClick();
		// Kept so the check after the pause can show that the wrong code opened no answer dialog.
		Dialog asked = ShadowDialog.getLatestDialog();
		enterCode(false);
		pause();
		assertEquals(asked, ShadowDialog.getLatestDialog());
		// Nothing was claimed, so the right code still gets one.
		row(list, 9).findViewById(R.id.Home_ListItem_Status).performClick();
		claimWithShownCode();
		// Gift 6 has none left: its row can't be tapped.
		assertEquals(gifts.getString(R.string.have_no), text(row(list, 6), R.id.Home_ListItem_Status));
		assertFalse(row(list, 6).findViewById(R.id.Home_ListItem_Status).isEnabled());
	}

	/**
	 * Gift 10 is claimed from its detail screen. The list row loaded before that claim is then
	 * tapped again, and the server refuses with its own toast.
	 */
	@Test
	public void claimFromTheDetailThenAgainFromTheOldRowGetsTheServersMessage() throws Exception {
		newUserLoggedIn();
		GiftsActivity gifts = open(GiftsActivity.class, null);
		ListView list = gifts.findViewById(R.id.Gifts_list);
		waitFor("gifts", () -> rows(list) == 10);
		GiftDetailsActivity detail = open(GiftDetailsActivity.class, detailOf(gifts, list, 10));
		// The label reads recevie once the detail has loaded for a user who can still claim.
		waitFor("detail", () -> text(detail, R.id.Home_ListItem_Status).equals(detail.getString(R.string.recevie)));
		detail.findViewById(R.id.Home_ListItem_Status).performClick();
		assertEquals(claimWithShownCode(), clipboard());
		waitFor("claimed detail", () -> text(detail, R.id.Home_ListItem_Status).equals(detail.getString(R.string.have_recevie)));
		assertFalse(detail.findViewById(R.id.Home_ListItem_Status).isEnabled());
		detail.finish();
		// The list first pages to its end, so that no page's answer comes after the claim's.
		waitFor("the end of the list", () -> {
			// Each pass scrolls to the current last position. getCount grows as pages append, so
			// repeating this until the have_no_more toast has ever shown reaches the true end.
			list.setSelection(list.getCount() - 1);
			return ShadowToast.showedToast(gifts.getString(R.string.have_no_more));
		});
		row(list, 10).findViewById(R.id.Home_ListItem_Status).performClick();
		enterCode(true);
		waitFor("the server's message", () -> "您已经领取过这个礼包了".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Gift 6 has none left: its detail shows its text fields, "剩余:0%" and a disabled have_no
	 * label, along with the game's install button.
	 */
	@Test
	public void giftDetailShowsItsFieldsAndTheGamesInstallButton() {
		GiftsActivity gifts = open(GiftsActivity.class, null);
		ListView list = gifts.findViewById(R.id.Gifts_list);
		waitFor("gifts", () -> rows(list) == 10);
		GiftDetailsActivity detail = open(GiftDetailsActivity.class, detailOf(gifts, list, 6));
		waitFor("detail", () -> text(detail, R.id.Home_ListItem_giftName).equals("城池守卫守城礼包"));
		assertEquals("木材x500，石料x500", text(detail, R.id.tv_gift_info));
		assertEquals("2015-06-12", text(detail, R.id.tv_gift_time));
		assertEquals("2015-10-31", text(detail, R.id.tv_gift_end_time));
		assertEquals("在城主府中点击“礼包兑换”，输入礼包码", text(detail, R.id.tv_gift_use));
		assertEquals("剩余:0%", text(detail, R.id.Home_ListItem_Progress_Text));
		assertEquals(detail.getString(R.string.have_no), text(detail, R.id.Home_ListItem_Status));
		assertFalse(detail.findViewById(R.id.Home_ListItem_Status).isEnabled());
		assertEquals("安装", text(detail, R.id.installBtn));
	}

	/**
	 * Gift 12 is claimed from a detail opened by gift_id. The user's gifts then list exactly that
	 * gift, and its own detail shows the same code and copies it.
	 */
	@Test
	public void myGiftsListsTheClaimedGiftAndItsDetailCopiesTheCode() throws Exception {
		newUserLoggedIn();
		GiftDetailsActivity claim = open(GiftDetailsActivity.class, new Intent().putExtra("gift_id", 12));
		// The label is only enabled once the detail has loaded and the gift can be claimed, so
		// this marks the screen as ready.
		waitFor("detail", () -> claim.findViewById(R.id.Home_ListItem_Status).isEnabled());
		claim.findViewById(R.id.Home_ListItem_Status).performClick();
		String code = claimWithShownCode();
		MyGiftsActivity mine = fromAccountMenu(1, MyGiftsActivity.class);
		ListView list = mine.findViewById(R.id.Gifts_list);
		waitFor("my gifts", () -> rows(list) == 1);
		// row looks the row up by gift id, not by position, so 12 works even though the list has a
		// single row.
		assertEquals(mine.getString(R.string.have_recevie), text(row(list, 12), R.id.Home_ListItem_Status));
		row(list, 12).findViewById(R.id.layout).performClick();
		MyGiftDetailActivity detail = open(MyGiftDetailActivity.class, shadowOf(mine).getNextStartedActivity());
		waitFor("the code", () -> text(detail, R.id.activie_code).equals(code));
		detail.findViewById(R.id.copy).performClick();
		button(ShadowDialog.getLatestDialog(), "复制礼包码").performClick();
		assertEquals(code, clipboard());
	}

	/**
	 * A new user's gift list shows the empty view and the have_no_more toast. A direct GET to
	 * gift/get for gift 12, outside the screens, then fills one row after a refresh and hides the
	 * empty view.
	 */
	@Test
	public void myGiftsOfANewUserShowTheEmptyViewUntilAGiftIsClaimed() throws Exception {
		newUserLoggedIn();
		MyGiftsActivity mine = open(MyGiftsActivity.class, null);
		waitFor("empty view", () -> mine.findViewById(R.id.listnull).getVisibility() == View.VISIBLE);
		assertEquals(mine.getString(R.string.have_no_more), ShadowToast.getTextOfLatestToast());
		// The request is built from the saved phone and userkey and gift id 12, joined by bars.
		call("GET", "gift/get", pref("phone") + "|" + pref("userkey") + "|12");
		ListView list = mine.findViewById(R.id.Gifts_list);
		// Clears the earlier have_no_more toast so it cannot satisfy what follows the refresh.
		ShadowToast.reset();
		pullToRefresh(mine, list);
		waitFor("the claimed gift", () -> rows(list) == 1);
		assertEquals(View.GONE, mine.findViewById(R.id.listnull).getVisibility());
		waitForListEnd();
	}

	/** The intent "see more" on the home tab starts. */
	private static Intent seeMore() {
		// A fresh main screen is opened only to capture the intent its see-more tap starts.
		MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.Home_ListHead_SeeMore).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Taps the gift's row in the gift area and returns the detail intent it starts. */
	private static Intent detailOf(GiftsActivity gifts, ListView list, int giftId) {
		View row = row(list, giftId);
		// The list's own position and item id are used so that the click matches what a real tap
		// on this row would report.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Intent next = shadowOf(gifts).getNextStartedActivity();
		assertEquals(GiftDetailsActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Types the code the code dialog shows, waits for the claim's answer, copies the code and returns it. */
	private static String claimWithShownCode() {
		enterCode(true);
		// The answer dialog is recognised by its copy button. button returns null while no dialog
		// exists, so the wait keeps polling until one appears.
		waitFor("the gift code", () -> button(ShadowDialog.getLatestDialog(), "复制礼包码") != null);
		Dialog answer = ShadowDialog.getLatestDialog();
		String message = ((TextView) answer.findViewById(android.R.id.message)).getText().toString();
		// The code is whatever follows the four-character label "礼包码:", trimmed, so a message
		// ending "礼包码: XYZ" gives "XYZ".
		String code = message.substring(message.indexOf("礼包码:") + 4).trim();
		button(answer, "复制礼包码").performClick();
		assertNotEquals("", code);
		return code;
	}

	/** Types back the code the code dialog shows (or another one) and confirms. */
	private static void enterCode(boolean right) {
		// The latest dialog is taken to be an AlertDialog holding an EditText.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText typed = find(dialog.getWindow().getDecorView(), EditText.class);
		// The shown code is read from the first child of the EditText's parent, so the layout must
		// place that TextView first.
		String shown = ((TextView) ((ViewGroup) typed.getParent()).getChildAt(0)).getText().toString();
		// A wrong entry is "0000", or "1111" when the shown code is itself "0000", so it always
		// differs from the shown code.
		typed.setText(right ? shown : shown.equals("0000") ? "1111" : "0000");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The gift's row as shown, scrolled into view. */
	private static View row(ListView list, int giftId) {
		int position = -1;
		// The loop does not break, so if an id appeared twice the last position would win. Items
		// that are not HomeGiftModel are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof HomeGiftModel && ((HomeGiftModel) item).getGift_id() == giftId) {
				position = i;
			}
		}
		// Copied into an effectively final local because the lambda below cannot capture position,
		// which is reassigned.
		int p = position;
		assertTrue("gift " + giftId + " listed", p >= 0);
		list.setSelection(p);
		waitFor("row of gift " + giftId, () -> !list.isLayoutRequested() && p >= list.getFirstVisiblePosition() && p <= list.getLastVisiblePosition());
		// Children exist only for visible rows, so the child index is p minus the first visible
		// position: p 8 with first visible 5 gives child 3.
		return list.getChildAt(p - list.getFirstVisiblePosition());
	}

	private static int rows(ListView list) {
		// Subtracts header and footer views from the adapter's count, so it works whether or not
		// the adapter is wrapped. It needs an adapter to be set.
		return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static int percent(String text) {
		return Integer.parseInt(text.replaceAll("\\D", ""));
	}

	private static String clipboard() {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getText().toString();
	}

	/** Lets the main looper run a while, for answers that should not come. */
	private static void pause() {
		// 300,000,000 ns is 0.3 s of wall time, read from nanoTime rather than the looper's clock.
		long until = System.nanoTime() + 300_000_000L;
		waitFor("a while", () -> System.nanoTime() > until);
	}

	private static Button button(Dialog dialog, String text) {
		return dialog == null ? null : findText(dialog.getWindow().getDecorView(), text);
	}

	private static Button findText(View view, String text) {
		// A depth-first search that returns the first Button whose text matches exactly. The loop
		// test ends at once for views that are not groups.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// The same depth-first order as findText, and the root itself counts when it is of the
		// type.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
