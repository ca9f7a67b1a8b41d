/*
 * Drives the shared collection screens under Robolectric against a stub server that the seed step
 * fills with three rows for each of the view, block and more block kinds: a much-liked row, a
 * much-downloaded row and one uploaded by the logged-in user. The tests cover the home tab's top
 * cards and tags, the block and more block lists' sorting, search, paging and session failure, and
 * the detail screens' like, bookmark and add buttons. They also cover sharing blocks from one open
 * editor project and adding them to another. Helpers such as launch, until, row and next are
 * inherited from ScreenTestBase.
 */
package com.lanvalio.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.google.gson.Gson;
import com.lanvalio.sketch.bill.PurchaseManager;
import com.lanvalio.sketch.define.BlockBean;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.shared.SharedCollectionFragment;
import com.lanvalio.sketch.shared.blocks.ShareBlockActivity;
import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;
import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;
import com.lanvalio.sketch.shared.moreblocks.ShareMoreBlockActivity;
import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;
import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksListActivity;
import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;
import com.lanvalio.sketch.stubserver.CollectionEndpoints;
import com.lanvalio.sketch.stubserver.StubServer;

import app.core.util.ClickGuard;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

public class CollectionsTest extends ScreenTestBase {
	@Before
	public void seed() throws Exception {
		// The exact counts below rely on deleting this file before seeding: three cards per tab
		// and three rows per list.
		new File(StubServer.dataDir(), "collection.json").delete();
		logInAs("amy", "Amy");
		// The assertions rely on the nine rows taking ids in the order they are added, so view
		// downloaded is 2, block downloaded is 5 and moreblock downloaded is 8. The tenth argument
		// is the download count, as the detail test that seeds 3 and expects 4 shows.
		for (String kind : new String[]{"view", "block", "moreblock"}) {
			CollectionEndpoints.add(kind, kind + " liked", "loved", "ui", 1, "bob", "Bob", 9, 2, 1, "");
			CollectionEndpoints.add(kind, kind + " downloaded", "popular", "net, ui", 1, "bob", "Bob", 1, 0, 8, "");
			CollectionEndpoints.add(kind, kind + " mine", "by amy", "io", 7, "amy", "Amy", 0, 0, 0, "");
		}
	}

	/**
	 * Every item in these tests is identified by this title text, on home cards and list rows
	 * alike.
	 */
	private static String title(View card) {
		return ((TextView) card.findViewById(R.id.tv_title)).getText().toString();
	}

	/** A tap a second after the guard's last one, which the click guard lets through. */
	private static void click(View v) {
		// Calling the guard first records a tap time. After the one-second idle, the real click
		// then counts as a separate tap, and the idle also runs anything the main looper had due
		// in that second.
		ClickGuard.isDoubleClick();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		v.performClick();
	}

	@Test
	public void homeShowsTopItemsAndTrendingTags() throws Exception {
		MainActivity main = launch(MainActivity.class, new Intent());
		// The fragment is committed now into the activity's content view, so its views can be
		// found on the activity at once.
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SharedCollectionFragment()).commitNow();
		ViewGroup top = (ViewGroup) main.findViewById(R.id.layout_top_downloaded);
		RecyclerView tags = (RecyclerView) main.findViewById(R.id.list_tag);
		// Three cards are the view kind's three rows, and three tags are the distinct tags ui, net
		// and io across the seeded rows.
		until(() -> top.getChildCount() == 3 && tags.getAdapter().getItemCount() == 3);
		assertEquals("view downloaded", title(top.getChildAt(0)));
		// The hint shows one trending tag with a leading #; which of the three is not pinned.
		assertTrue(((TextView) main.findViewById(R.id.tv_search)).getText().toString().matches("#(ui|net|io)"));
		click(main.findViewById(R.id.tv_category_more_block));
		until(() -> top.getChildCount() == 3 && title(top.getChildAt(0)).equals("moreblock downloaded"));
		click(top.getChildAt(0));
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(SharedMoreBlocksDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Each kind's downloaded row is its second, with ids 2, 5 and 8, so the remainder 2 checks
		// the row's place in its kind; 8 % 3 gives 2.
		assertEquals(2, detail.getIntExtra("shared_id", 0) % 3);
	}

	/** A tap a second after the last one, with no answer taken in between: loads started before it still run. */
	private static void tap(View v) {
		// Unlike click, the clock moves without running the main looper, so answers of loads
		// already started stay queued until drain.
		ClickGuard.isDoubleClick();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		v.performClick();
	}

	/** Lets the tasks started so far end and their answers reach the screen, in the order they were started. */
	private static void drain() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in submission order, so this countdown runs only
		// after every task queued before it has done its background work.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// A background task that never ends fails the test after ten seconds instead of hanging
		// it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The finished tasks' results wait on the main looper; idling it now hands them to the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void cards(ViewGroup top, String first) {
		// Exactly three children: answers from two loads laid on top of each other would leave
		// more than three cards.
		assertEquals(3, top.getChildCount());
		assertEquals(first, title(top.getChildAt(0)));
	}

	/** Tabs tapped while a load runs, and a reload for a screen that returns, leave one card per top item of the tab shown. */
	@Test
	public void homeReloadsAndTabsTappedDuringLoadsShowOneCardPerItem() throws Exception {
		MainActivity main = launch(MainActivity.class, new Intent());
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SharedCollectionFragment()).commitNow();
		ViewGroup top = (ViewGroup) main.findViewById(R.id.layout_top_downloaded);
		// This tap comes while the first load is still queued; after drain, the view tab's three
		// cards are expected, with no doubling.
		tap(main.findViewById(R.id.tv_category_block));
		drain();
		cards(top, "view downloaded");
		click(top.getChildAt(0));
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(SharedViewsDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Returning RESULT_OK from the detail makes the home tab load again; the three-card check
		// shows the reload replaced the cards instead of adding to them.
		shadowOf(main).receiveResult(detail, Activity.RESULT_OK, new Intent());
		drain();
		cards(top, "view downloaded");
		// Two tabs are tapped with no drain between, and only the later tab's cards may remain.
		tap(main.findViewById(R.id.tv_category_block));
		tap(main.findViewById(R.id.tv_category_more_block));
		drain();
		cards(top, "moreblock downloaded");
	}

	private static RecyclerView loaded(Activity list, String first, int count) throws Exception {
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.list);
		// Both the count and the top title are checked, since a sort changes the order without
		// changing the count.
		until(() -> rows.getAdapter().getItemCount() == count && title(row(rows, 0)).equals(first));
		return rows;
	}

	/**
	 * With the seed, mine is first by default, downloaded first when sorted by downloads (8
	 * against 1 and 0), and liked first when sorted by likes (9 against 1 and 0).
	 */
	private void checkList(Class<? extends Activity> type, String kind, Class<? extends Activity> detailType) throws Exception {
		Activity list = launch(type, new Intent());
		loaded(list, kind + " mine", 3);
		click(list.findViewById(R.id.layout_down_btn));
		loaded(list, kind + " downloaded", 3);
		click(list.findViewById(R.id.layout_like_btn));
		loaded(list, kind + " liked", 3);
		Toolbar toolbar = (Toolbar) list.findViewById(R.id.toolbar);
		SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_find).getActionView();
		// The word popular matches only the downloaded row's description, so one row.
		search.setQuery("popular", true);
		loaded(list, kind + " downloaded", 1);
		// #ui matches the tags ui and "net, ui" but not io, giving two rows, and the like sort
		// still puts liked first.
		search.setQuery("#ui", true);
		loaded(list, kind + " liked", 2);
		View close = search.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
		// SearchView's close button empties a non-empty query on the first press and closes the
		// field on the second; all three rows return with the like sort kept.
		close.performClick();
		close.performClick();
		loaded(list, kind + " liked", 3);
		// My shared starts another instance of the same list type that holds only the logged-in
		// user's row.
		toolbar.getMenu().performIdentifierAction(R.id.menu_myshared, 0);
		Activity mine = next(list, type);
		RecyclerView rows = loaded(mine, kind + " mine", 1);
		click(row(rows, 0));
		Activity detail = next(mine, detailType);
		// The detail shows the row's tag io behind a # and the uploader name given when seeding.
		until(() -> ((TextView) detail.findViewById(R.id.tv_tags)).getText().toString().equals("#io"));
		assertEquals("Amy", ((TextView) detail.findViewById(R.id.tv_uploader_name)).getText().toString());
	}

	@Test
	public void blocksListSortsSearchesAndOpensOwnItem() throws Exception {
		checkList(SharedBlocksListActivity.class, "block", SharedBlocksDetailActivity.class);
	}

	@Test
	public void moreBlocksListSortsSearchesAndOpensOwnItem() throws Exception {
		checkList(SharedMoreBlocksListActivity.class, "moreblock", SharedMoreBlocksDetailActivity.class);
	}

	/** A first load refused (a login elsewhere ended the session) leaves the list free to load once logged in again. */
	private void loadsAfterAFailedFirstLoad(Class<? extends Activity> type, String kind) throws Exception {
		// Logging in again replaces the session, and restoring the earlier id makes the list's
		// first request use a session that is no longer current.
		String ended = BaseSession.getSessionId();
		logInAs("amy", "Amy");
		BaseSession.setSessionId(ended);
		Activity mine = launch(type, new Intent().putExtra("show_type", 1));
		// drain lets the refused load end and its answer reach the screen, which leaves zero rows.
		drain();
		assertEquals(0, ((RecyclerView) mine.findViewById(R.id.list)).getAdapter().getItemCount());
		logInAs("amy", "Amy");
		((SearchView) ((Toolbar) mine.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_find).getActionView()).setQuery("mine", true);
		// The single mine row shows that the search after the fresh login started a new load.
		loaded(mine, kind + " mine", 1);
	}

	@Test
	public void listsLoadAgainAfterAFailedFirstLoad() throws Exception {
		loadsAfterAFailedFirstLoad(SharedBlocksListActivity.class, "block");
		loadsAfterAFailedFirstLoad(SharedMoreBlocksListActivity.class, "moreblock");
	}

	/** A subscriber's list (no ad rows): the first page replaces the loading view, a further page is inserted as it came. */
	private void subscriberPages(Class<? extends Activity> type, String kind) throws Exception {
		// Twenty more rows of this kind make twenty-three in all: twenty on the first page and
		// three on the next.
		for (int i = 0; i < 20; i++) CollectionEndpoints.add(kind, kind + " " + i, "", "io", 1, "bob", "Bob", 0, 0, 0, "");
		Activity list = launch(type, new Intent());
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.list);
		until(() -> rows.getAdapter().getItemCount() == 20);
		assertEquals(View.GONE, list.findViewById(R.id.layout_loading).getVisibility());
		int[] inserted = {-1, -1};
		// The observer is registered after the first page, so it sees only the insert made for the
		// next page.
		rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int start, int count) {
				inserted[0] = start;
				inserted[1] = count;
			}
		});
		// Scrolling to row 19, the last row loaded, and laying the list out with an unspecified
		// measure lets the list reach its end, which starts the next page load.
		rows.scrollToPosition(19);
		rows.measure(0, 0);
		rows.layout(0, 0, 1080, 4000);
		until(() -> rows.getAdapter().getItemCount() == 23);
		// The three new rows arrive as one inserted range at positions 20 to 22, not as a full
		// refresh.
		assertEquals(20, inserted[0]);
		assertEquals(3, inserted[1]);
	}

	@Test
	public void subscriberListsShowPagesAsTheyCome() throws Exception {
		BillingService.setPurchased(PurchaseManager.SUBSCRIPTION, true);
		try {
			subscriberPages(SharedBlocksListActivity.class, "block");
			subscriberPages(SharedMoreBlocksListActivity.class, "moreblock");
		} finally {
			// The flag is reset in finally, so a failed check does not leave the subscription on
			// for other tests.
			BillingService.setPurchased(PurchaseManager.SUBSCRIPTION, false);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void likedAndBookmarkedBlockShowsInBookmarks() throws Exception {
		// Id 5 is block downloaded, seeded with one like, so the count starts at 1.
		Activity detail = launch(SharedBlocksDetailActivity.class, new Intent().putExtra("shared_id", 5));
		until(() -> text(detail, R.id.tv_likecnt).equals("1"));
		detail.findViewById(R.id.btn_like).performClick();
		until(() -> text(detail, R.id.tv_likecnt).equals("2"));
		// A second like from the same user is refused with a toast and the count stays at 2.
		detail.findViewById(R.id.btn_like).performClick();
		until(() -> "You like it already.".equals(ShadowToast.getTextOfLatestToast()));
		detail.findViewById(R.id.btn_bookmark).performClick();
		until(() -> "Bookmarked.".equals(ShadowToast.getTextOfLatestToast()));
		SharedBlocksListActivity list = launch(SharedBlocksListActivity.class, new Intent());
		((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_bookmark, 0);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog bookmarks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, bookmarks.getListView().getAdapter().getCount());
		// The bookmark dialog lists titles; picking one opens the detail with the bookmarked id.
		assertEquals("block downloaded", bookmarks.getListView().getAdapter().getItem(0));
		shadowOf(bookmarks).clickOnItem(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(SharedBlocksDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(5, open.getIntExtra("shared_id", 0));
	}

	/**
	 * setup takes the editor through create, start and resume; the tests then read and change its
	 * project through DesignDataManager.
	 */
	private static ActivityController<DesignActivity> openProject(String scId) {
		return Robolectric.buildActivity(DesignActivity.class, new Intent().putExtra("sc_id", scId)).setup();
	}

	private static void close(ActivityController<DesignActivity> design) {
		// finish comes before the lifecycle steps, so the editor ends as a finished activity and
		// no project is left open, which the refused adds later rely on.
		design.get().finish();
		design.pause().stop().destroy();
	}

	/**
	 * Builds a fresh ArrayList holding one doToast block whose only parameter is text.
	 */
	private static ArrayList<BlockBean> toast(String text) {
		BlockBean toast = new BlockBean("7", "toast %s", " ", "doToast");
		toast.parameters.add(text);
		return new ArrayList<>(Collections.singletonList(toast));
	}

	/**
	 * From the list's My shared, shares one of the open screen's block lists as the user's item named name, then opens
	 * that item's detail from the list.
	 */
	private Activity share(Class<? extends Activity> listType, String kind, Class<? extends Activity> shareType, String chosen,
			String name, Class<? extends Activity> detailType) throws Exception {
		Activity list = launch(listType, new Intent());
		((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_myshared, 0);
		// next returns the activity started from list, here the list of the user's own rows.
		Activity mine = next(list, listType);
		loaded(mine, kind + " mine", 1);
		click(mine.findViewById(R.id.fab));
		Activity share = next(mine, shareType);
		Spinner lists = (Spinner) share.findViewById(R.id.sp_blocks);
		// The spinner lists the open project's block lists by name; ArrayAdapter.getPosition gives
		// -1 for a name it does not hold.
		lists.setSelection(((ArrayAdapter<String>) lists.getAdapter()).getPosition(chosen));
		((EditText) share.findViewById(R.id.et_name)).setText(name);
		share.findViewById(R.id.btn_share).performClick();
		until(share::isFinishing);
		// With the result passed back, mine loads again and shows the new row on top of the seeded
		// one, two rows in all.
		returnResult(mine, share);
		click(row(loaded(mine, name, 2), 0));
		return next(mine, detailType);
	}

	@Test
	public void eventBlocksSharedFromTheBlocksListAreAddedToAnotherProject() throws Exception {
		ActivityController<DesignActivity> design = openProject("601");
		// Project 601 gets a button1 onClick event holding one toast that reads clicked; this
		// event's blocks are listed for sharing as button1_onClick.
		DesignDataManager.addEvent("MainActivity.java", 1, 3, "button1", "onClick");
		DesignDataManager.setBlocks("MainActivity.java", "button1_onClick", toast("clicked"));
		Activity detail = share(SharedBlocksListActivity.class, "block", ShareBlockActivity.class, "button1_onClick", "click toast", SharedBlocksDetailActivity.class);
		// Closing 601 and opening 602 makes 602 the project that add writes into.
		close(design);
		openProject("602");
		detail.findViewById(R.id.btn_add).performClick();
		until(detail::isFinishing);
		// In 602, the shared event blocks land in MainActivity.java's onCreate_initializeLogic
		// list, not in a button1 event.
		ArrayList<BlockBean> logic = DesignDataManager.getBlocks("MainActivity.java", "onCreate_initializeLogic");
		assertEquals("doToast", logic.get(0).opCode);
		assertEquals("clicked", logic.get(0).parameters.get(0));
	}

	@Test
	public void moreBlockSharedFromTheMoreBlocksListIsAddedToAnotherProject() throws Exception {
		SharedPreferenceUtil logic = new SharedPreferenceUtil(RuntimeEnvironment.getApplication(), "P14_601");
		// The func entry holds the name greet and its spec; the moreBlock entry for greet holds
		// the toast block as lines.
		logic.putObject("MainActivity.java_func", "[\"greet\",\"greet %s.name\"]\n");
		logic.putObject("MainActivity.java_greet_moreBlock", DesignDataManager.writeLines(toast("hello")));
		// Opening and closing 602 leaves no project open, so the share screen refuses with a toast
		// and stays open.
		close(openProject("602"));
		Activity refused = launch(ShareMoreBlockActivity.class, new Intent());
		((EditText) refused.findViewById(R.id.et_name)).setText("greeting");
		refused.findViewById(R.id.btn_share).performClick();
		assertEquals("Open a project in the editor first.", ShadowToast.getTextOfLatestToast());
		assertFalse(refused.isFinishing());

		ActivityController<DesignActivity> design = openProject("601");
		Activity detail = share(SharedMoreBlocksListActivity.class, "moreblock", ShareMoreBlockActivity.class, "greet", "greeting", SharedMoreBlocksDetailActivity.class);
		close(design);
		openProject("602");
		// Project 602 starts with no functions, so the first one after add is the shared one.
		assertTrue(DesignDataManager.getFunctions("MainActivity.java").isEmpty());
		detail.findViewById(R.id.btn_add).performClick();
		until(detail::isFinishing);
		assertEquals("greet %s.name", DesignDataManager.getFunctions("MainActivity.java").get(0).second);
		assertEquals("hello", DesignDataManager.getBlocks("MainActivity.java", "greet_moreBlock").get(0).parameters.get(0));
	}

	@Test
	public void onlyBlockDetailsOfferABookmark() throws Exception {
		Activity view = launch(SharedViewsDetailActivity.class, new Intent().putExtra("shared_id", 1));
		// Only the bookmark button's visibility is checked, and no load for the id is awaited.
		assertEquals(View.GONE, view.findViewById(R.id.btn_bookmark).getVisibility());
		Activity moreBlock = launch(SharedMoreBlocksDetailActivity.class, new Intent().putExtra("shared_id", 3));
		assertEquals(View.VISIBLE, moreBlock.findViewById(R.id.btn_bookmark).getVisibility());
	}

	@Test
	public void moreBlockAddedToOpenProjectShowsInLogicTab() throws Exception {
		// The data is the function line, name then spec, followed by one block as a JSON line; the
		// download count starts at 3.
		int id = CollectionEndpoints.add("moreblock", "sum", "adds two", "math", 1, "bob", "Bob", 0, 0, 3,
				"[\"sum\",\"sum %d.a %d.b\"]\n" + new Gson().toJson(new BlockBean("1", "", " ", "doToast")));
		ActivityController<DesignActivity> design = openProject("601");
		Intent intent = new Intent().putExtra("shared_id", id);
		Activity detail = launch(SharedMoreBlocksDetailActivity.class, intent);
		detail.findViewById(R.id.btn_add).performClick();
		until(detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Besides RESULT_OK, the detail returns req_update_design_activity set to true.
		assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("req_update_design_activity", false));
		assertEquals(1, DesignDataManager.getBlocks("MainActivity.java", "sum_moreBlock").size());
		// After the pause and resume, the logic tab's event list for MainActivity.java shows the
		// added more block at row 1 under its name sum.
		design.pause().resume();
		RecyclerView events = (RecyclerView) design.get().getSupportFragmentManager().findFragmentByTag("tab1")
				.getChildFragmentManager().findFragmentByTag("MainActivity.java").getView().findViewById(R.id.event_list);
		View moreBlock = row(events, 1);
		assertEquals("sum", ((TextView) moreBlock.findViewById(R.id.tv_target_id)).getText().toString());
		Activity again = launch(SharedMoreBlocksDetailActivity.class, intent);
		// Adding counted as a download, so a fresh detail screen shows 3 raised to 4.
		until(() -> text(again, R.id.tv_downcnt).equals("4"));
	}

	@Test
	public void sharedFormAddedToAProjectWithTheSameIdsIsWrittenWithFreeOnes() throws Exception {
		Gson gson = new Gson();
		String own = "";
		String form = "";
		// The project's own layout has linear1 and button1, both at root.
		for (ViewBean view : new ViewBean[]{new ViewBean("linear1", 0), new ViewBean("button1", 3)}) {
			view.parent = "root";
			own += gson.toJson(view) + "\n";
		}
		// The shared form reuses the ids linear1 and button1, which clash with the project's, and
		// adds edittext1, which does not.
		for (ViewBean view : new ViewBean[]{new ViewBean("linear1", 0), new ViewBean("edittext1", 5), new ViewBean("button1", 3)}) {
			view.parent = "linear1";
			form += gson.toJson(view) + "\n";
		}
		new SharedPreferenceUtil(RuntimeEnvironment.getApplication(), "P13_601").putObject("main.xml", own);
		int id = CollectionEndpoints.add("view", "login form", "", "ui", 1, "bob", "Bob", 0, 0, 0, form);
		ActivityController<DesignActivity> design = openProject("601");
		Activity detail = launch(SharedViewsDetailActivity.class, new Intent().putExtra("shared_id", id));
		detail.findViewById(R.id.btn_add).performClick();
		until(detail::isFinishing);
		// Pausing writes main.xml into the workspace, where the checks below parse it as XML.
		design.pause();

		File main = new File(Defines.getMyScWorkSpaceHome("601"), "res/layout/main.xml");
		// getElementsByTagName("*") lists elements in document order, so index 0 is the root
		// element, which the loop skips.
		NodeList views = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(main).getElementsByTagName("*");
		HashMap<String, String> parents = new HashMap<>();
		for (int i = 1; i < views.getLength(); i++)
			parents.put(((Element) views.item(i)).getAttribute("android:id"), ((Element) views.item(i).getParentNode()).getAttribute("android:id"));
		// parents is keyed by id, so two elements sharing an id would leave fewer entries than
		// elements.
		assertEquals(views.getLength() - 1, parents.size());
		// linear1 was taken, so the form's layout became linear2 and still holds its children;
		// edittext1 kept its id and button1 became button2.
		assertEquals("@+id/linear2", parents.get("@+id/edittext1"));
		assertEquals("@+id/linear2", parents.get("@+id/button2"));
	}

	@Test
	public void addingWithNoOpenProjectIsRefused() throws Exception {
		// Opening and closing 601 leaves no project open when add is pressed.
		close(openProject("601"));
		Activity detail = launch(SharedMoreBlocksDetailActivity.class, new Intent().putExtra("shared_id", 8));
		detail.findViewById(R.id.btn_add).performClick();
		assertEquals("Open a project in the editor first.", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
	}
}
