/*
 * Tests the list of exported download links against a local server started under
 * target/stubserver. Before each test, a user named uniquely for that instance logs in and the
 * subscription is set to not purchased. Each test adds link records for that user through
 * ExportEndpoints. It then hosts the fragment in MainActivity and waits until the loading
 * indicator is gone. Server answers arrive on background tasks, so until() polls while idling the
 * main looper.
 */
package com.lanvalio.sketch.export;

import static org.junit.Assert.*;
import static com.lanvalio.sketch.ScreenTestBase.logInAs;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.lanvalio.sketch.MainActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.bill.PurchaseManager;
import com.lanvalio.sketch.bill.SubscribeActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.stubserver.ExportEndpoints;
import com.lanvalio.sketch.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import app.common.core.UrlOptionButton;
import app.core.util.ClickGuard;

@RunWith(RobolectricTestRunner.class)
public class ManageExportApkFragmentTest {
	/**
	 * Times in milliseconds.
	 */
	private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
	/**
	 * A name unique to each instance, so links added by other tests never show up in this list.
	 */
	private final String user = "e" + System.nanoTime();
	private MainActivity host;
	private RecyclerView list;

	@Before
	public void login() throws Exception {
		StubServer.ensureStarted(new File("target/stubserver"));
		logInAs(user, user);
		BillingService.setPurchased(PurchaseManager.SUBSCRIPTION, false);
	}

	private void open() throws Exception {
		host = Robolectric.buildActivity(MainActivity.class).setup().get();
		ManageExportApkFragment fragment = new ManageExportApkFragment();
		// commitNow makes the fragment's view exist as soon as this returns.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		list = fragment.getView().findViewById(R.id.list);
		// The loading indicator is hidden once the first answer has been shown.
		until(() -> fragment.getView().findViewById(R.id.loading_3balls).getVisibility() == View.GONE);
	}

	private View row(int position) {
		// Lays the list out at 1080 by 4000 by hand, because findViewHolderForAdapterPosition
		// returns null for rows that are not laid out.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void option(int position, int type) {
		ClickGuard.isDoubleClick(); // a tap a second after this one passes the guard
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The option buttons sit in the first child of the row's url_option view; each one whose
		// optionType matches is clicked.
		ViewGroup options = (ViewGroup) ((ViewGroup) row(position).findViewById(R.id.url_option)).getChildAt(0);
		for (int i = 0; i < options.getChildCount(); i++) {
			if (((UrlOptionButton) options.getChildAt(i)).optionType == type) options.getChildAt(i).performClick();
		}
	}

	/** Taps the dialog button with the given text. */
	private static boolean tap(View view, String label) {
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (tap(((ViewGroup) view).getChildAt(i), label)) return true;
		}
		return false;
	}

	private static void until(Callable<Boolean> condition) throws Exception {
		// Up to 1000 rounds 10 ms apart, about ten seconds; the final assert fails if the
		// condition still does not hold.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	@Test
	public void listShowsOwnLinksWithDaysLeftOrExpired() throws Exception {
		// One day plus an hour from now, so the row still reads "1 days left" after the time the
		// test takes.
		int open = ExportEndpoints.addUrl(user, "com.my.dice", System.currentTimeMillis() + DAY + HOUR);
		ExportEndpoints.addUrl(user, "com.my.calc", System.currentTimeMillis() - HOUR);
		// A link of another user must not be listed, hence two rows.
		ExportEndpoints.addUrl("someone" + user, "com.other.app", System.currentTimeMillis() + DAY);
		open();
		assertEquals(2, list.getAdapter().getItemCount());
		// The shown link is built from the id that addUrl returns.
		assertEquals("http://apps.example/download.jsp?id=" + open, text(row(0), R.id.tv_url));
		assertTrue(text(row(0), R.id.tv_expire_dt).startsWith("1 days left ("));
		assertEquals(View.GONE, row(0).findViewById(R.id.img_expire).getVisibility());
		assertEquals("Package : com.my.dice", text(row(0), R.id.tv_package_name));
		assertTrue(text(row(1), R.id.tv_expire_dt).startsWith("Expired ("));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.img_expire).getVisibility());
	}

	@Test
	public void noLinksShowsTheNoDataText() throws Exception {
		open();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, host.findViewById(R.id.tv_nodata).getVisibility());
	}

	@Test
	public void aStaleSessionIdIsRefused() throws Exception {
		ExportEndpoints.addUrl(user, "com.my.dice", System.currentTimeMillis() + DAY);
		String stale = BaseSession.getSessionId();
		// The later login makes the stored id stale; putting it back means the list request is
		// refused, so no rows, the no-data text and an error toast are expected.
		logInAs(user, user); // a later login gets a new session id
		BaseSession.setSessionId(stale);
		open();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, host.findViewById(R.id.tv_nodata).getVisibility());
		assertEquals(host.getString(R.string.err_occured), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copyPutsTheWorkingLinkOnTheClipboard() throws Exception {
		ExportEndpoints.addUrl(user, "com.my.dice", System.currentTimeMillis() + DAY);
		open();
		row(0).findViewById(R.id.img_copy_url).performClick();
		String link = ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		assertEquals(text(row(0), R.id.tv_url), link);
		assertEquals("Copied to the clipboard.", ShadowToast.getTextOfLatestToast());
		// The copied link must actually serve a page naming the package.
		try (Scanner page = new Scanner(new URL(link).openStream(), "UTF-8")) {
			assertTrue(page.useDelimiter("\\A").next().contains("<h1>com.my.dice</h1>"));
		}
	}

	@Test
	public void extendNeedsTheSubscriptionThenAdds30Days() throws Exception {
		ExportEndpoints.addUrl(user, "com.my.dice", System.currentTimeMillis() + DAY + HOUR);
		open();
		// Option type 0 is extend. Without the subscription it opens the subscribe screen, and
		// tapping subscribe there leaves that screen open with no OK result.
		option(0, 0);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(SubscribeActivity.class.getName(), intent.getComponent().getClassName());
		SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, intent).setup().get();
		subscribe.findViewById(R.id.btn_subscribe).performClick();
		assertFalse(subscribe.isFinishing());
		assertNotEquals(Activity.RESULT_OK, shadowOf(subscribe).getResultCode());

		BillingService.setPurchased(PurchaseManager.SUBSCRIPTION, true);
		// With the subscription, no screen opens; confirming Extend adds 30 days, so 1 day plus an
		// hour becomes "31 days left".
		option(0, 0);
		assertNull(shadowOf(host).getNextStartedActivity());
		assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Extend"));
		until(() -> text(row(0), R.id.tv_expire_dt).startsWith("31 days left ("));
		assertEquals("The link was extended.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRemovesTheLink() throws Exception {
		ExportEndpoints.addUrl(user, "com.my.dice", System.currentTimeMillis() + DAY);
		ExportEndpoints.addUrl(user, "com.my.calc", System.currentTimeMillis() + DAY);
		open();
		// Option type 1 is delete; reopening afterwards confirms that the server dropped the link
		// too.
		option(0, 1);
		assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete"));
		until(() -> list.getAdapter().getItemCount() == 1);
		assertEquals("Package : com.my.calc", text(row(0), R.id.tv_package_name));
		open();
		assertEquals(1, list.getAdapter().getItemCount());
	}

	@Test
	public void twoDeletesInARowDeleteTheTwoChosenLinks() throws Exception {
		ExportEndpoints.addUrl(user, "com.my.dice", System.currentTimeMillis() + DAY);
		ExportEndpoints.addUrl(user, "com.my.calc", System.currentTimeMillis() + DAY);
		ExportEndpoints.addUrl(user, "com.my.memo", System.currentTimeMillis() + DAY);
		open();
		List<Runnable> sent = new ArrayList<>();
		// Tasks are collected instead of run, so both deletes are confirmed before either answer
		// arrives.
		ShadowPausedAsyncTask.overrideExecutor(sent::add); // both are confirmed before the first answer
		option(0, 1);
		assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete"));
		option(1, 1);
		assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete"));
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The two deletes then run in the order they were sent, idling after each so every answer
		// updates the list before the next runs.
		for (Runnable delete : sent) {
			delete.run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals("Package : com.my.memo", text(row(0), R.id.tv_package_name));
		// Reopening shows that only memo is left on the server as well.
		open();
		assertEquals("Package : com.my.memo", text(row(0), R.id.tv_package_name));
	}
}
