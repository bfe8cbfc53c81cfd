package com.veltazo.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.os.StrictMode;

import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.db.Dao;
import com.veltazo.reader.server.ContentServer;
import com.veltazo.reader.service.CheckNovelUpdateService;
import com.veltazo.reader.service.DownloadService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part under Robolectric, which runs no services by itself: the content server stand-in,
 * the services that the app binds (created once, their binders handed to bindService) and those it
 * starts (run when settle() finds their start), and the main looper.
 */
public final class Host {

	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	private Host() {
	}

	/**
	 * Starts the server (once per JVM), forgets the shelf's process-wide instances as a new process
	 * would (Robolectric keeps statics from test to test) and makes the app's bound services bindable.
	 */
	public static void start() throws Exception {
		ContentServer.startForTests();
		StrictMode.enableDeathOnFileUriExposure(); // as Android 7 and later do for an app that targets them
		freshShelf();
		services.clear();
		bindable(DownloadService.class);
		bindable(CheckNovelUpdateService.class);
	}

	/** Forgets the shelf's process-wide instances (BookDaoHelper, Dao), as a new process would. */
	public static void freshShelf() throws Exception {
		forget(BookDaoHelper.class);
		forget(Dao.class);
	}

	/** Drops a singleton's mInstance, closing Dao's database first. */
	public static void forget(Class<?> singleton) throws Exception {
		Field f = singleton.getDeclaredField("mInstance");
		f.setAccessible(true);
		Object old = f.get(null);
		if (old instanceof Dao) {
			Field helper = Dao.class.getDeclaredField("mHelper");
			helper.setAccessible(true);
			((SQLiteOpenHelper) helper.get(old)).close();
		}
		f.set(null, null);
	}

	private static void bindable(Class<? extends Service> type) {
		Application app = RuntimeEnvironment.getApplication();
		Service service = service(type).get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
				new ComponentName(app, type), service.onBind(new Intent(app, type)));
	}

	private static ServiceController<? extends Service> service(Class<? extends Service> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return controller;
	}

	/** What the installer reads of the package that an intent offers it, through the URI that the intent lets it read. */
	public static String installerReads(Intent install) throws Exception {
		if ((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
			throw new AssertionError("the installer may not read " + install.getData());
		}
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The running instance of a service, created if need be. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T get(Class<T> type) {
		return (T) service(type).get();
	}

	/** Runs the main looper (its clock with it), the services the app started and its background work, for about ms milliseconds. */
	@SuppressWarnings("unchecked")
	public static void settle(long ms) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // its clock goes on as on a device: delayed posts come due
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				try {
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
					service(type).withIntent(started).startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** settle() until done holds, for at most ms milliseconds (a cold sandbox is slow). */
	public static void settle(long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			settle(50);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
	}
}
