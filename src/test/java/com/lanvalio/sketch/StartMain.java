/*
 * Opens the main screen and lets pending work finish. It then walks the decor view's tree depth
 * first, printing each visible non-empty text, and draws the same tree into a bitmap that is
 * written as the PNG.
 */
package com.lanvalio.sketch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs MainActivity with the stand-in server, prints the texts the first
 * screen shows and saves its picture as target/start-screen.png.
 */
public class StartMain extends ScreenTestBase {
	@Test
	public void start() throws Exception {
		MainActivity main = launch(MainActivity.class, null);
		settle();
		View root = main.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size; createBitmap throws on a zero width or
		// height, so the screen must be laid out by now.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view) {
		// Returning here also skips the whole subtree of a hidden or off-screen view.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
