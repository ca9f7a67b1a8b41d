/*
 * Tests the promotion screens against a stub server. PromotionEndpoints.add writes rows
 * (promotions, joins, rules, rewards) into promotions.json under StubServer.dataDir(), and the
 * app's requests read from that file. Each test seeds rows with dates relative to today,
 * optionally sets a session for its own user id, opens PromotionListActivity and waits for loading
 * to end. From there it follows cards into the detail, stamp, coupon, in-app and login screens.
 * emptyStore runs before each test and resets both the store and the static click state.
 */
package com.lanvalio.sketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvalio.sketch.acc.LoginActivity;
import com.android.vending.billing.BillingService;
import com.lanvalio.sketch.bill.InAppActivity;
import com.lanvalio.sketch.bill.PurchaseManager;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.promotions.PromotionCouponActivity;
import com.lanvalio.sketch.promotions.PromotionDetailActivity;
import com.lanvalio.sketch.promotions.PromotionListActivity;
import com.lanvalio.sketch.promotions.PromotionStampActivity;
import com.lanvalio.sketch.stubserver.PromotionEndpoints;
import com.lanvalio.sketch.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PromotionsTest extends ScreenTestBase {
	/**
	 * Taken from the clock, so accounts and rows made by one run, such as the server account
	 * "p"+user, are unlikely to match those left by another.
	 */
	private final int user = 5000 + (int) (System.nanoTime() % 100000);
	private PromotionListActivity list;

	@Before
	public void emptyStore() throws Exception {
		// ClickGuard's static lastClick survives between tests; setting it to -1000 by reflection
		// keeps the first click of a test from counting as a repeat of an earlier one.
		java.lang.reflect.Field lastClick = app.core.util.ClickGuard.class.getDeclaredField("lastClick");
		lastClick.setAccessible(true);
		lastClick.set(null, -1000L);
		// Deleting the store file empties every table at once.
		new File(StubServer.dataDir(), "promotions.json").delete();
		BaseSession.initialize(RuntimeEnvironment.getApplication());
	}

	private static String day(int offset, String pattern) {
		// Shifts the current time by whole days (86400000 ms each); for example, offset -3 with
		// "yyyyMMdd" gives the date three days ago.
		return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	/**
	 * The promotion runs from 000000 on the start day to 235959 on the end day. In these tests,
	 * type 0 leads to the stamp screen and type 1 to the ticket screen. Returns the id assigned by
	 * the store.
	 */
	private static int promotion(String title, int type, int startDay, int endDay) throws Exception {
		return PromotionEndpoints.add("promotions", "promotion_title", title, "promotion_type", type, "image", "p.png",
				"start_dt", day(startDay, "yyyyMMdd") + "000000", "end_dt", day(endDay, "yyyyMMdd") + "235959");
	}

	private void join(int promotionId, int dayOffset) throws Exception {
		// A single join with count 1 for this test's user, dated dayOffset days from today.
		PromotionEndpoints.add("joins", "promotion_id", promotionId, "user_id", user, "join_cnt", 1, "reg_dt", day(dayOffset, "yyyyMMdd"));
	}

	private void openList() throws Exception {
		list = launch(PromotionListActivity.class, null);
		// The three-ball indicator turning GONE is the sign that the list request has finished.
		until(() -> list.findViewById(R.id.loading_3balls).getVisibility() == View.GONE);
	}

	private View card(int listId) {
		return row((RecyclerView) list.findViewById(listId), 0);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(android.app.Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static void click(View view) {
		// Advancing the looper 600 ms before each tap also spaces out consecutive clicks within a
		// test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		view.performClick();
	}

	/**
	 * Depth-first search for a TextView whose text matches exactly; returns the first match, or
	 * null.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static boolean shows(View view, String text) {
		return find(view, text) != null;
	}

	/** A promotion the logged-in user joined, ended 47 days ago. */
	private int endedPromotion() throws Exception {
		// The promotion ran from 60 to 47 days ago, and the user joined on its first day.
		BaseSession.setSession("u" + user, "pw", user, "me");
		int id = promotion("Old", 0, -60, -47);
		join(id, -60);
		return id;
	}

	private PromotionDetailActivity openDetail() throws Exception {
		// Taps the bottom area of the first available (not joined) card.
		click(card(R.id.promotions).findViewById(R.id.layout_promotion_bottom));
		return next(list, PromotionDetailActivity.class);
	}

	@Test
	public void listShowsAvailableAndEnrolledPromotionsAndOpensTheDetail() throws Exception {
		BaseSession.setSession("u" + user, "pw", user, "me");
		join(promotion("Stamps", 0, -3, 10), -3);
		promotion("Tickets", 1, -1, 5);
		openList();
		// The joined promotion appears only under mypromotions and the other only under
		// promotions, each with its own status label.
		assertEquals(1, ((RecyclerView) list.findViewById(R.id.mypromotions)).getAdapter().getItemCount());
		assertEquals("Stamps", text(card(R.id.mypromotions), R.id.tv_promotion_title));
		assertEquals("Enrolled", text(card(R.id.mypromotions), R.id.tv_progress_st));
		assertEquals(1, ((RecyclerView) list.findViewById(R.id.promotions)).getAdapter().getItemCount());
		assertEquals("Tickets", text(card(R.id.promotions), R.id.tv_promotion_title));
		assertEquals("Enroll", text(card(R.id.promotions), R.id.tv_progress_st));
		// The detail screen receives the whole promotion row as a serializable map.
		assertEquals("Tickets", ((Map) openDetail().getIntent().getSerializableExtra("promotion")).get("promotion_title"));
	}

	@Test
	public void tryAgainListsEachPromotionOnce() throws Exception {
		promotion("Tickets", 1, -1, 5);
		openList();
		// Reloading must replace the list rather than append, so the count stays at 1.
		click(list.findViewById(R.id.try_again_btn));
		until(() -> list.findViewById(R.id.loading_3balls).getVisibility() == View.GONE);
		assertEquals(1, ((RecyclerView) list.findViewById(R.id.promotions)).getAdapter().getItemCount());
	}

	@Test
	public void detailListsTheRewards() throws Exception {
		int id = promotion("Tickets", 1, -1, 5);
		// Rules are {reward_type, count}. The type-0 rule fills the "1 available" header, while
		// types 1 and 3 become the two rows: 50% with "20 available", and 20%.
		for (int[] rule : new int[][]{{0, 1}, {1, 20}, {3, 5}}) {
			PromotionEndpoints.add("rules", "promotion_id", id, "reward_type", rule[0], "count", rule[1]);
		}
		openList();
		PromotionDetailActivity detail = openDetail();
		ViewGroup rewards = (ViewGroup) detail.findViewById(R.id.layout_rewards);
		until(() -> rewards.getChildCount() == 2);
		assertEquals("1 available", text(detail, R.id.tv_reward_1st_title));
		assertEquals("50%", text(rewards.getChildAt(0), R.id.tv_discount));
		assertEquals("20 available", text(rewards.getChildAt(0), R.id.tv_reward_title));
		assertEquals("20%", text(rewards.getChildAt(1), R.id.tv_discount));
	}

	@Test
	public void aFailedRewardLoadOffersTryAgainWhichLoadsThem() throws Exception {
		int id = promotion("Tickets", 1, -1, 5);
		PromotionEndpoints.add("rules", "promotion_id", id, "reward_type", 1, "count", 20);
		openList();
		File store = new File(StubServer.dataDir(), "promotions.json");
		byte[] rows = Files.readAllBytes(store.toPath());
		// With the original bytes saved, the store is replaced by unparsable JSON so the detail's
		// reward request fails; restoring the bytes lets "try again" succeed.
		Files.write(store.toPath(), "{".getBytes()); // the server cannot read its store and fails the request
		PromotionDetailActivity detail = openDetail();
		until(() -> detail.findViewById(R.id.loading_3balls).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.no_connection).getVisibility());
		Files.write(store.toPath(), rows);
		click(detail.findViewById(R.id.try_again_btn));
		until(() -> ((ViewGroup) detail.findViewById(R.id.layout_rewards)).getChildCount() == 1);
		assertEquals(View.GONE, detail.findViewById(R.id.no_connection).getVisibility());
	}

	@Test
	public void checkInStampsTodayOnceAndReachesACouponToRedeem() throws Exception {
		BaseSession.setSession("u" + user, "pw", user, "me");
		int id = promotion("Stamps", 0, -3, 10);
		// With rules {3,2}, {2,5} and {1,10}, two check-ins reach the count-2 rule, which is the
		// 20% coupon.
		for (int[] rule : new int[][]{{3, 2}, {2, 5}, {1, 10}}) {
			PromotionEndpoints.add("rules", "promotion_id", id, "reward_type", rule[0], "count", rule[1]);
		}
		join(id, -3);
		openList();
		click(card(R.id.mypromotions).findViewById(R.id.layout_promotion));
		PromotionStampActivity stamp = next(list, PromotionStampActivity.class);
		// The join made three days ago counts as "1 days", and the coupon button stays hidden
		// until a rule is reached.
		until(() -> "1 days".equals(text(stamp, R.id.tv_join_cnt)));
		assertEquals(View.GONE, stamp.findViewById(R.id.btn_use_coupon).getVisibility());
		click(stamp.findViewById(R.id.btn_check_in));
		until(() -> "2 days".equals(text(stamp, R.id.tv_join_cnt)));
		assertEquals("You can redeem a 20% discount coupon.", text(stamp, R.id.tv_my_coupon));
		click(stamp.findViewById(R.id.btn_check_in));
		assertEquals(stamp.getString(R.string.promotion_description_already_check_in), ShadowToast.getTextOfLatestToast());
		// A second check-in on the same day only shows a toast; the server still holds just the
		// original join and today's.
		assertEquals(2, PromotionEndpoints.find("joins", "promotion_id", id, "user_id", user).size());

		click(stamp.findViewById(R.id.btn_use_coupon));
		until(stamp::isFinishing);
		// The stamp screen's result makes the list start InAppActivity with the type-3 reward and
		// is_ads_use false.
		returnResult(list, stamp);
		Intent inApp = shadowOf(list).getNextStartedActivity();
		assertEquals(InAppActivity.class.getName(), inApp.getComponent().getClassName());
		assertEquals(3, ((Map) inApp.getSerializableExtra("reward")).get("reward_type"));
		assertFalse(inApp.getBooleanExtra("is_ads_use", true));
	}

	@Test
	public void aDrawnTicketAddsItsCountToTheJoins() throws Exception {
		BaseSession.setSession("u" + user, "pw", user, "me");
		int id = promotion("Tickets", 1, -1, 5);
		openList();
		PromotionDetailActivity detail = openDetail();
		click(detail.findViewById(R.id.btn_enroll));
		// Enrolling finishes the detail screen, and its result makes the list open the ticket
		// screen, which starts at "0".
		returnResult(list, detail);
		PromotionCouponActivity coupon = next(list, PromotionCouponActivity.class);
		until(() -> "0".equals(text(coupon, R.id.tv_join_cnt)));
		View ticket = row((RecyclerView) coupon.findViewById(R.id.list_tickets), 2);
		// Tapping the third ticket draws a count that the server stores as join_cnt; the counter
		// and the ticket's "x <n>" label must both show it.
		click(ticket);
		until(() -> !"0".equals(text(coupon, R.id.tv_join_cnt)));
		Object drawn = PromotionEndpoints.find("joins", "promotion_id", id, "user_id", user).get(0).get("join_cnt");
		assertEquals(String.valueOf(drawn), text(coupon, R.id.tv_join_cnt));
		assertEquals("x " + drawn, text(ticket, R.id.ticket_no));

		coupon.onBackPressed();
		// Going back makes the list reload, and the drawn promotion then shows as enrolled.
		returnResult(list, coupon);
		until(() -> ((RecyclerView) list.findViewById(R.id.mypromotions)).getAdapter().getItemCount() == 1);
	}

	@Test
	public void anExpiredRewardIsShownExpired() throws Exception {
		int id = endedPromotion();
		String expired = day(-10, "yyyy-MM-dd");
		// A type-1 reward that expired 10 days ago; the card of the ended promotion takes the
		// reward's title.
		PromotionEndpoints.add("rewards", "promotion_id", id, "user_id", user, "reward_type", 1, "reward_code", "C0DE", "expire_dt", expired);
		openList();
		assertEquals("50% discount coupon", text(card(R.id.mypromotions), R.id.tv_promotion_title));
		assertEquals("Ended", text(card(R.id.mypromotions), R.id.tv_progress_st));
		click(card(R.id.mypromotions).findViewById(R.id.layout_promotion));
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The dialog explains the expiry with the same yyyy-MM-dd date and offers no Redeem
		// button.
		assertTrue(shows(dialog, "Invalid reward"));
		assertTrue(shows(dialog, "This reward expired on " + expired + "."));
		assertFalse(shows(dialog, "Redeem"));
	}

	@Test
	public void anEndedPromotionWithoutARewardOpensNoDialog() throws Exception {
		endedPromotion();
		openList();
		// Without a reward, an ended promotion shows "Try again next time", and tapping it opens
		// nothing.
		assertEquals("Try again next time", text(card(R.id.mypromotions), R.id.tv_promotion_title));
		click(card(R.id.mypromotions).findViewById(R.id.layout_promotion));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aWonCouponShowsItsDiscountOnThePurchaseAndComesBackWithIt() throws Exception {
		int id = endedPromotion();
		// A type-2 reward that is still valid for 10 more days; it shows as a 30% coupon.
		PromotionEndpoints.add("rewards", "promotion_id", id, "user_id", user, "reward_type", 2, "reward_code", "C0DE", "expire_dt", day(10, "yyyy-MM-dd"));
		openList();
		click(card(R.id.mypromotions).findViewById(R.id.layout_promotion));
		click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Redeem"));
		InAppActivity inApp = next(list, InAppActivity.class);
		assertEquals("30% discount coupon", text(inApp, R.id.tv_discount));
		// Without a purchase, buying leaves the screen open; once the premium SKU counts as
		// purchased, the screen sets a result that carries the reward.
		inApp.findViewById(R.id.btn_buy).performClick();
		assertFalse(inApp.isFinishing());
		BillingService.setPurchased(PurchaseManager.SKU_PREMIUM, true);
		try {
			inApp.findViewById(R.id.btn_buy).performClick();
		} finally {
			// The purchase flag is reset even when the click throws, so other tests start
			// unpurchased.
			BillingService.setPurchased(PurchaseManager.SKU_PREMIUM, false);
		}
		assertEquals("C0DE", ((Map) shadowOf(inApp).getResultIntent().getSerializableExtra("reward")).get("reward_code"));
		returnResult(list, inApp);
		// The purchase result returned to the list closes the list too.
		assertTrue(list.isFinishing());
	}

	@Test
	public void aLoggedOutTapGoesToLogin() throws Exception {
		HashMap<String, Object> account = new HashMap<>();
		account.put("login_id", "p" + user);
		account.put("login_pwd", "pw");
		account.put("user_alias", "p" + user);
		// The account exists on the server, but no session is set, so the tap counts as logged
		// out.
		assertEquals("success", new HttpReqReceiver().join(account).get("result"));
		promotion("Stamps", 0, -1, 10);
		openList();
		click(card(R.id.promotions).findViewById(R.id.layout_promotion));
		assertEquals(list.getString(R.string.common_message_need_login), ShadowToast.getTextOfLatestToast());
		LoginActivity login = next(list, LoginActivity.class);
		((EditText) login.findViewById(R.id.et_login_id)).setText("p" + user);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText("pw");
		login.findViewById(R.id.btn_login).performClick();
		until(login::isFinishing);
		// After a successful login, the list continues to the stamp screen of the promotion that
		// was tapped.
		returnResult(list, login);
		assertTrue(BaseSession.existSession());
		next(list, PromotionStampActivity.class);
	}
}
