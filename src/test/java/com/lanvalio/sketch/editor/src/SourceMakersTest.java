/*
 * Runs the layout and manifest source makers against a workspace for project 601 with package
 * com.my.app and name MyApp, then checks the files they write under wsHome. The layout file is
 * parsed with DOM, which also proves it is well-formed XML. The manifest is checked with substring
 * tests.
 */
package com.lanvalio.sketch.editor.src;

import static org.junit.Assert.*;

import android.content.Context;

import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.define.Workspace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class SourceMakersTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Workspace workspace = new Workspace(context, Defines.getMyScWorkSpaceHome("601"), "com.my.app", "MyApp", "");

	@Test
	public void layoutXmlNestsChildrenWithTheirAttributes() throws Exception {
		ViewBean linear = new ViewBean("linear1", 0);
		// A width of -1 is expected to come out as match_parent.
		linear.layout.width = -1;
		linear.layout.orientation = 1;
		ViewBean button = new ViewBean("button1", 3);
		// The button names linear1 as its parent, so it must be written nested inside that
		// LinearLayout.
		button.parent = "linear1";
		button.parentType = 0;
		// The text holds angle brackets; the file only parses, and the attribute reads back
		// unchanged, if they are escaped.
		button.text.text = "Go <now>";
		button.layout.weight = 1;
		// An integer width of 120 is expected as "120dp", and a weight of 1 as "1.0".
		button.layout.width = 120;
		ArrayList<ViewBean> beans = new ArrayList<>();
		beans.add(linear);
		beans.add(button);

		XmlSourceMaker maker = new XmlSourceMaker(context, "601", workspace);
		maker.makeSource(beans);
		maker.saveSource("main.xml");

		File file = new File(workspace.wsHome, "res/layout/main.xml");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		Element outer = (Element) doc.getDocumentElement().getElementsByTagName("LinearLayout").item(0);
		assertEquals("@+id/linear1", outer.getAttribute("android:id"));
		assertEquals("match_parent", outer.getAttribute("android:layout_width"));
		Element btn = (Element) outer.getElementsByTagName("Button").item(0);
		assertEquals("@+id/button1", btn.getAttribute("android:id"));
		assertEquals("Go <now>", btn.getAttribute("android:text"));
		assertEquals("120dp", btn.getAttribute("android:layout_width"));
		assertEquals("1.0", btn.getAttribute("android:layout_weight"));
	}

	@Test
	public void manifestIsWrittenIntoTheWorkspace() throws Exception {
		ManifestSourceMaker maker = new ManifestSourceMaker(context, "601", workspace);
		maker.addActivity("Screen1Activity");
		// Permission number 1 is expected to produce android.permission.INTERNET.
		maker.addPermission(1);
		maker.saveSource();

		String manifest = new String(Files.readAllBytes(new File(workspace.wsHome, "AndroidManifest.xml").toPath()), "UTF-8");
		assertTrue(manifest.contains("package=\"com.my.app\""));
		assertTrue(manifest.contains("android:label=\"MyApp\""));
		assertTrue(manifest.contains("<activity android:name=\".Screen1Activity\""));
		assertTrue(manifest.contains("android.permission.INTERNET"));
		// Both placeholders must be replaced, not left in the written file.
		assertFalse(manifest.contains("<?activities?>") || manifest.contains("<?permissions?>"));

		// A second maker over the same wsHome overwrites the manifest. "$" is special in Java
		// regex replacement text, so the label checks that it is written literally.
		new ManifestSourceMaker(context, "601", new Workspace(context, workspace.wsHome, "com.my.app", "MyApp", "Tips for $5")).saveSource();
		manifest = new String(Files.readAllBytes(new File(workspace.wsHome, "AndroidManifest.xml").toPath()), "UTF-8");
		assertTrue(manifest.contains("android:label=\"Tips for $5\""));
	}
}
