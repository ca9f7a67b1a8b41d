/*
 * Checks that the project managers persist their state and read it back: ProjectFileManager's
 * activity list, ResourceManager's image list and file cleanup, BadgeManager's counters, and the
 * filtering of BlockHelperManager's block catalogue. Each persistence test writes with one
 * instance or initialize call and reads with a fresh one, so what is checked is what was stored,
 * not what was held in memory. Several tests share project id 601 and its image folder.
 */
package com.lanvalio.sketch.manager;

import static org.junit.Assert.*;

import android.content.Context;

import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.define.ProjectResourceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProjectDataTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void projectFilesAreSavedAndLoaded() {
		ProjectFileManager.initialize(context, "601");
		ProjectFileManager.addProjectFile(ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY, "main_detail");
		ProjectFileManager.saveProjectFile();

		// Initializing again drops the in-memory list, so the load below has to read main_detail
		// back from storage.
		ProjectFileManager.initialize(context, "601");
		ProjectFileManager.loadProjectFile();
		// The default main screen comes first; the added name main_detail maps to main_detail.xml
		// and MainDetailActivity.java.
		assertEquals(Arrays.asList("main.xml", "main_detail.xml"), ProjectFileManager.xmlFileList);
		assertEquals(Arrays.asList("MainActivity.java", "MainDetailActivity.java"), ProjectFileManager.javaFileList);
	}

	@Test
	public void imagesAreSavedLoadedAndArranged() throws Exception {
		File dir = new File(Defines.getImageHome(), "601");
		dir.mkdirs();
		new FileOutputStream(new File(dir, "cat.png")).close();
		// stale.png is on disk but never added, so arrangement should delete it while keeping
		// cat.png.
		new FileOutputStream(new File(dir, "stale.png")).close();

		ResourceManager manager = new ResourceManager(context, dir.getAbsolutePath());
		// The loaded names below show that starting from "110" brings in male and female, ahead of
		// the added cat.
		manager.initResources("110");
		manager.addImage(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_FILE, "cat", "cat.png"));
		manager.saveProjectFile();

		ResourceManager loaded = new ResourceManager(context, dir.getAbsolutePath());
		loaded.loadProjectResource();
		assertEquals(Arrays.asList("male", "female", "cat"), loaded.getImageNames());
		// An image path is the folder given to the constructor plus the stored file name.
		assertEquals(dir.getAbsolutePath() + File.separator + "cat.png", loaded.getImagePathFromName("cat"));
		loaded.arrangement();
		assertTrue(new File(dir, "cat.png").exists());
		assertFalse(new File(dir, "stale.png").exists());
	}

	@Test
	public void imagesStayWhenTheirBackupFailed() throws Exception {
		File dir = new File(Defines.getImageHome(), "601");
		dir.mkdirs();
		new FileOutputStream(new File(dir, "cat.png")).close();
		// Puts an empty file where the temporary image folder's parent should be, so backupImages
		// cannot make that folder; restoreImages must then leave the original image in place.
		File temp = new File(Defines.getTempImgHome()).getParentFile();
		temp.getParentFile().mkdirs();
		new FileOutputStream(temp).close();

		ResourceManager manager = new ResourceManager(context, dir.getAbsolutePath());
		manager.backupImages();
		manager.restoreImages();
		assertTrue(new File(dir, "cat.png").exists());
	}

	@Test
	public void badgesCountUpAndDown() {
		BadgeManager badges = new BadgeManager(context);
		// countUp returns the new count for its key: 1, then 2 for "7".
		badges.countUp("7");
		assertEquals(2, badges.countUp("7"));
		badges.countUp("9");
		// badgeUpdate returns the total over all keys, 2 + 1 = 3; after countDown("7") it is 1,
		// and key "7" is gone from the map instead of being left at 1.
		assertEquals(3, badges.badgeUpdate());
		badges.countDown("7");
		assertEquals(1, badges.badgeUpdate());
		assertFalse(badges.getNotifyMap().containsKey("7"));
	}

	@Test
	public void blockCatalogueIsFiltered() {
		BlockHelperManager helper = new BlockHelperManager();
		// An empty filter matches every block.
		assertEquals(helper.getBlocksListAll().size(), helper.getBlocksFilterList("").size());
		for (com.lanvalio.sketch.define.BlockDefineBean bean : helper.getBlocksFilterList("4O1"))
			assertTrue(bean.blockKey.contains("4O1"));
		// Catalogue "106" with dependency type 0 has no blocks while "101" has some; every block
		// listed for "104" with type 1 carries blockDependencyType 1.
		assertTrue(helper.getBlocksList("106", 0).isEmpty());
		assertFalse(helper.getBlocksList("101", 0).isEmpty());
		for (com.lanvalio.sketch.define.BlockDefineBean bean : helper.getBlocksList("104", 1))
			assertEquals(1, bean.blockDependencyType);
	}
}
