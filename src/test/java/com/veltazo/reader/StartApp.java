package com.veltazo.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltazo.reader.activity.ActLoading;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as the host would do it: the content server stand-in (in process, unless
 * -Dreader.server names a running one), then the app from its launcher ActLoading under Robolectric, following each
 * activity that the app starts. Each screen reached is saved as target/start/N-Name.png and its
 * visible text printed. Run: mvn -B test -Dtest=StartApp (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.start();
		System.out.println("server: " + System.getProperty("reader.host"));
		Intent next = new Intent(Intent.ACTION_MAIN);
		Class<? extends Activity> type = ActLoading.class;
		for (int screen = 1; type != null && screen <= 4; screen++) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
			controller.windowFocusChanged(true);
			Activity activity = controller.get();
			Host.settle(3000);
			show(screen, activity);
			next = shadowOf(activity).getNextStartedActivity();
			type = next == null ? null : classOf(next);
		}
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	static void show(int screen, Activity activity) throws IOException {
		View root = activity.getWindow().getDecorView();
		String name = screen + "-" + activity.getClass().getSimpleName();
		File dir = new File("target/start");
		dir.mkdirs();
		Screen.png(root, new File(dir, name + ".png").getPath());
		StringBuilder text = new StringBuilder();
		collect(root, text);
		System.out.println("== screen " + name + " (target/start/" + name + ".png)\n" + text);
	}

	static void collect(View view, StringBuilder text) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
