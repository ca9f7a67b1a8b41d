/*
 * Exercises HttpReqReceiver's account, workspace-upload and project-sharing calls end to end
 * against a local stub server that is started once for the class. Each test signs up its own
 * account through login, which also stores it in BaseSession, because later calls such as share
 * read the user id from there. Shared projects are made with share and then checked through
 * detail, or by fetching their files over HTTP from the server's shared/ tree. Within a test the
 * calls must run in the order shown, since each step reads what the step before it stored.
 */
package com.lanvalio.sketch.lib.utils;

import static org.junit.Assert.*;

import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.Workspace;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.stubserver.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpReqReceiverTest {
	/**
	 * A fresh client for each test, since JUnit makes a new instance for every test method.
	 */
	private final HttpReqReceiver http = new HttpReqReceiver();

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once before any test in the class; the server keeps its data under
		// target/stub-server, which the workspace test reads back through StubServer.dataDir().
		StubServer.ensureStarted(new File("target/stub-server"));
	}

	@Before
	public void setUp() {
		// Runs before each test so BaseSession is bound to the Robolectric application before
		// login stores a session in it.
		BaseSession.initialize(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a map from alternating key and value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
	 * key keeps its last value.
	 */
	private static HashMap<String, Object> map(Object... keyValues) {
		HashMap<String, Object> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * Wraps text as an upload part that carries a file name, because a plain ByteArrayResource
	 * reports no filename; the bytes come from the platform default charset.
	 */
	private static Resource file(final String name, String text) {
		return new ByteArrayResource(text.getBytes()) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	private static String download(String host, int sharedId, String name) throws Exception {
		try (InputStream in = new URL((name.endsWith(".apk") ? "https://" : "http://") + host + "/shared/" + sharedId % 10 + "/" + sharedId + "/" + name).openStream()) {
			return new String(StubServer.readAll(in));
		}
	}

	/**
	 * Signs up loginId with password pw and alias loginId-alias, asserts that the join succeeded,
	 * then logs in and copies the id and alias into BaseSession; a login id that already exists
	 * fails the assertion.
	 */
	private HashMap<String, Object> login(String loginId) {
		HashMap<String, Object> joined = http.join(map("login_id", loginId, "login_pwd", "pw", "user_alias", loginId + "-alias"));
		assertEquals("success", joined.get("result"));
		HashMap<String, Object> account = http.checkLogin(map("login_id", loginId, "login_pwd", "pw"));
		BaseSession.setSession(loginId, "pw", MapUtil.getInt(account, "user_id"), MapUtil.getString(account, "user_alias"));
		return account;
	}

	/**
	 * Shares one project with an icon, an apk, two screenshots, project data and a resource zip,
	 * then returns the shared_id of the first row of the account's own list, which for a fresh
	 * account is the project just shared.
	 */
	private int share(String pkgName, String apkName) throws Exception {
		List<Object> screens = new ArrayList<>();
		screens.add(file("screen1.png", "s1"));
		screens.add(file("screen2.png", "s2"));
		assertEquals("request_success", http.shareMyProject(map("user_id", String.valueOf(BaseSession.getUserId()),
				"title", "My app & more", "content", "A calculator", "app_name", "Calc", "pkg_name", pkgName, "apk_name", apkName,
				"proj_share_yn", "Y", "language", "en"), file("icon.png", "icon"), file("out.apk", "apk 1"), screens,
				file("sketchware.data", "#project"), file("res.zip", "zip")));
		List<Object> mine = http.reqMySharedProject(map("row_start", 0, "row_unit", 10));
		return MapUtil.getInt((HashMap<String, Object>) mine.get(0), "shared_id");
	}

	/**
	 * Returns the single detail row, or null when the server answers with no rows, as it does for
	 * a deleted project.
	 */
	private HashMap<String, Object> detail(int sharedId) throws Exception {
		List<Object> rows = http.reqSharedProjectDetail(map("shared_id", sharedId));
		return rows == null ? null : (HashMap<String, Object>) rows.get(0);
	}

	@Test
	public void accountJoinsAndLogsInAndAWrongPasswordIsDenied() {
		HashMap<String, Object> account = login("ann@mail.example");
		assertTrue(BaseSession.existSession());
		assertTrue(BaseSession.getUserId() > 0);
		assertEquals("ann@mail.example-alias", BaseSession.getUserAlias());
		// A second join with the same login id is refused whatever the password.
		assertEquals("already_exist", http.join(map("login_id", "ann@mail.example", "login_pwd", "x")).get("result"));
		assertEquals("access_denied", http.checkLogin(map("login_id", "ann@mail.example", "login_pwd", "wrong")).get("result"));
		// Logging in again returns the user_id from the first login.
		assertEquals(account.get("user_id"), http.checkLogin(map("login_id", "ann@mail.example", "login_pwd", "pw")).get("user_id"));
	}

	@Test
	public void workspaceIsSavedToTheServerForItsAccount() throws Exception {
		HashMap<String, Object> account = login("dee@mail.example");
		Workspace workspace = new Workspace(RuntimeEnvironment.getApplication(), Defines.getMyScWorkSpaceHome("601"), "com.dee.app", "App", "App");
		workspace.saveFile("AndroidManifest.xml", "<manifest/>");
		assertEquals("request_success", http.saveMyScWorkSpace(map("sc_id", "601", "my_ws_name", "App"), workspace));
		// The server keeps the workspace as mysc/<user_id>/<sc_id>/<my_ws_name>.zip; endsWith
		// accepts the manifest under any folder inside the zip.
		File stored = new File(StubServer.dataDir(), "mysc/" + MapUtil.getInt(account, "user_id") + "/601/App.zip");
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(stored)) {
			assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("AndroidManifest.xml")));
		}
	}

	@Test
	public void sharedProjectIsListedShownDownloadedUpdatedAndDeleted() throws Exception {
		login("bob@mail.example");
		int id = share("com.bob.calc", "Calc");
		// With row_unit 1 the only recent row is expected to be the share just made, so recent
		// rows come newest first.
		HashMap<String, Object> row = (HashMap<String, Object>) http.reqRecentSharedProject(map("row_start", 0, "row_unit", 1)).get(0);
		assertEquals(id, MapUtil.getInt(row, "shared_id"));
		assertEquals(1, http.reqRecentSharedProject(map("user_id", BaseSession.getUserId(), "pkg_name", "com.bob.calc")).size());
		// A query with no matches comes back as null, not as an empty list.
		assertNull(http.reqRecentSharedProject(map("user_id", BaseSession.getUserId(), "pkg_name", "com.other")));

		HashMap<String, Object> data = detail(id);
		assertEquals("My app & more", data.get("title"));
		assertEquals("bob@mail.example-alias", data.get("user_alias"));
		// Two screenshots were uploaded, and images_seq holds one character per screen slot, "11"
		// here.
		assertEquals("11", data.get("images_seq"));
		// Each of the three host names is expected to serve the same stored files.
		assertEquals("#project", download("www.sharehost.example", id, "sketchware.data"));
		// Uploaded as out.apk, the apk is stored under apk_name plus .apk.
		assertEquals("apk 1", download("www.sharehost.example", id, "Calc.apk"));
		assertEquals("icon", download("www.share-host.example", id, "icon.png"));
		assertEquals("s2", download("www.sketchshare.example", id, "screen2.png"));

		// An update without new files: remove_screen_idx flags screen slots by position, and its
		// leading 1 removes the first screenshot, so images_seq goes from "11" to "01" and
		// screen1.png disappears.
		HashMap<String, Object> update = map("user_id", String.valueOf(BaseSession.getUserId()), "shared_id", id, "title", "Renamed",
				"content", "c", "app_name", "Calc", "pkg_name", "com.bob.calc", "apk_name", "Calc", "proj_share_yn", "N",
				"screen_seq", "11", "remove_screen_idx", "1000000000");
		assertEquals("request_success", http.updateShareMyProject(update, new ArrayList<>()));
		assertEquals("Renamed", detail(id).get("title"));
		assertEquals("01", detail(id).get("images_seq"));
		// Fetching a removed file makes URL.openStream throw FileNotFoundException, which is the
		// expected outcome here.
		try {
			download("www.sharehost.example", id, "screen1.png");
			fail();
		} catch (FileNotFoundException expected) {
		}

		// A second update sends every file: a new apk name, no screens flagged for removal, and a
		// replacement for the second screen slot.
		update.put("apk_name", "Calc2");
		update.put("screen_seq", "01");
		update.put("remove_screen_idx", "0000000000");
		List<Object> screens = new ArrayList<>();
		screens.add(file("screen2.png", "new s2"));
		assertEquals("request_success", http.updateShareMyProject(update, file("icon.png", "icon 2"), file("out.apk", "apk 2"),
				screens, file("sketchware.data", "#project 2"), file("res.zip", "zip")));
		// The apk is now served under the new apk_name.
		assertEquals("apk 2", download("www.sharehost.example", id, "Calc2.apk"));
		assertEquals("new s2", download("www.sharehost.example", id, "screen2.png"));
		assertEquals("#project 2", download("www.sharehost.example", id, "sketchware.data"));

		// After deletion both the detail and the owner's list come back null.
		assertEquals("success", http.reqDeleteSharedProject(map("shared_id", id)));
		assertNull(detail(id));
		assertNull(http.reqMySharedProject(map("row_start", 0, "row_unit", 10)));
	}

	@Test
	public void likesAndCommentsAreKeptAndRepeatsGetTheirAnswers() throws Exception {
		login("cid@mail.example");
		int id = share("com.cid.game", "Game");
		HashMap<String, Object> like = map("shared_id", id, "user_id", BaseSession.getUserId(), "user_alias",
				BaseSession.getUserAlias(), "owner_user_id", BaseSession.getUserId(), "title", "My app & more");
		// No like exists before the first insert.
		assertFalse(http.reqSharedLikeExist(map("shared_id", id, "user_id", BaseSession.getUserId())));
		assertEquals("success", http.reqInsertSharedLike(like));
		// A repeated like is answered already_exist and counted once, as like_counts shows.
		assertEquals("already_exist", http.reqInsertSharedLike(like));
		assertTrue(http.reqSharedLikeExist(map("shared_id", id, "user_id", BaseSession.getUserId())));
		assertEquals(1, MapUtil.getInt(detail(id), "like_counts"));
		assertEquals("success", http.reqDeleteSharedLike(map("shared_id", id)));
		// Deleting a like that is already gone answers not exists instead of failing.
		assertEquals("not exists", http.reqDeleteSharedLike(map("shared_id", id)));
		assertFalse(http.reqSharedLikeExist(map("shared_id", id, "user_id", BaseSession.getUserId())));

		assertEquals("success", http.reqInsertSharedComment(map("shared_id", id, "user_id", BaseSession.getUserId(), "user_alias",
				BaseSession.getUserAlias(), "title", "My app & more", "comment", "Nice", "owner_user_id", BaseSession.getUserId())));
		List<Object> comments = http.reqSharedCommentsList(map("shared_id", id));
		HashMap<String, Object> comment = (HashMap<String, Object>) comments.get(0);
		assertEquals(1, comments.size());
		assertEquals("Nice", comment.get("comment"));
		assertEquals("cid@mail.example-alias", comment.get("user_alias"));
		assertEquals(1, MapUtil.getInt(detail(id), "comment_counts"));
		// A comment is deleted by shared_id plus the comment_id taken from its listed row; a
		// repeat answers not exists, and the emptied list comes back null.
		HashMap<String, Object> delete = map("shared_id", id, "comment_id", MapUtil.getInt(comment, "comment_id"));
		assertEquals("success", http.reqDeleteSharedComment(delete));
		assertEquals("not exists", http.reqDeleteSharedComment(delete));
		assertNull(http.reqSharedCommentsList(map("shared_id", id)));
	}
}
