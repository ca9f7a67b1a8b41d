/*
 * Checks how ScManager lists the bundled examples and keeps the user's own projects, both held as
 * static state. setUp clears the cached own-project store and initializes again before each test,
 * so inserts from one test do not show up in the next.
 */
package com.lanvalio.sketch.manager;

import static org.junit.Assert.*;

import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.lib.utils.MapUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ScManagerTest {
	@Before
	public void setUp() {
		ScManager.sharedMysc = null;
		ScManager.initialize(RuntimeEnvironment.getApplication(), true);
	}

	/**
	 * Builds a minimal own-project row; the sc_id stored inside is always "1", and the tests pass
	 * the real id as a separate argument.
	 */
	private static HashMap<String, Object> project(String pkg, String ws) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("sc_id", "1");
		map.put("my_sc_pkg_name", pkg);
		map.put("my_ws_name", ws);
		map.put("my_app_name", ws);
		return map;
	}

	@Test
	public void examplesAreListedAndStudiedOnesSortLast() {
		assertEquals(13, ScManager.getScList().size());
		// Inserting an own project under example id 102 marks that example as studied;
		// initializing again rebuilds the list so the flag is read, and sorting moves it to the
		// end of the 13, index 12.
		ScManager.insertMySc("102", project("com.my.rps", "MyRps"));
		ScManager.initialize(RuntimeEnvironment.getApplication(), true);
		ScManager.sortScList();
		assertEquals("102", ScManager.getScList().get(12).get("sc_id"));
		assertEquals("101", ScManager.getScList().get(0).get("sc_id"));
		assertTrue(MapUtil.getBoolean(ScManager.getScMap("102"), "sc_studying"));
	}

	@Test
	public void ownProjectsAreKeptUpdatedAndDeleted() {
		assertEquals("601", ScManager.getNewCustomScId());
		ScManager.insertMySc("601", project("com.my.a", "A"));
		// A second insert under an existing id leaves the first row in place.
		ScManager.insertMySc("601", project("com.my.b", "B"));
		assertEquals("com.my.a", ScManager.getMySc("601").get("my_sc_pkg_name"));
		ScManager.insertMySc("605", project("com.my.c", "C"));
		// The next free id is one above the highest in use, 605 + 1 = 606, not the first gap.
		assertEquals("606", ScManager.getNewCustomScId());

		ScManager.updateMySc("601", project("com.my.z", "Z"));
		assertEquals("Z", ScManager.getMySc("601").get("my_ws_name"));
		assertEquals(2, ScManager.getMyScList().size());

		File ws = new File(Defines.getMyScWorkSpaceHome("601"));
		assertTrue(ws.mkdirs());
		ScManager.deleteMySc("601");
		assertNull(ScManager.getMySc("601"));
		// Deleting also removes the project's workspace folder.
		assertFalse(ws.exists());
		assertEquals(1, ScManager.getMyScList().size());
	}
}
