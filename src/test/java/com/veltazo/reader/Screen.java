package com.veltazo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/** What the tests take from a screen: the activity it started, and pictures of it to be looked at. */
public final class Screen {

	private Screen() {
	}

	/** The activity that a started last, which must be of the expected type. */
	public static Intent next(Activity a, Class<?> expected) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the main looper, then saves the screen as /tmp/NAME.png. */
	public static void snap(Activity a, String name) throws IOException {
		snap(a.getWindow().getDecorView(), name);
	}

	/** Runs the main looper, then saves the view as /tmp/NAME.png. */
	public static void snap(View root, String name) throws IOException {
		shadowOf(Looper.getMainLooper()).idle();
		png(root, "/tmp/" + name + ".png");
	}

	/** Saves the screen as a PNG file. */
	public static void png(Activity a, String file) throws IOException {
		png(a.getWindow().getDecorView(), file);
	}

	/** Saves the view as a PNG file; a view not laid out yet (no size) is left out. */
	public static void png(View root, String file) throws IOException {
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
