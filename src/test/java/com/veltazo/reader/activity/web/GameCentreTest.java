/*
 * Robolectric tests for the game centre screen, reached either directly (open) or from the shelf's
 * side menu (openFromMenu). Its WebViewClient is driven by hand: a game link either starts
 * DownloadApkService, waits behind a confirm dialog, or is refused with a toast, depending on the
 * network that network() fakes. startedDownload, downloaded and installed then read the started
 * service intent, run the service until it stops itself, and read the installer intent it leaves.
 * Page URLs are built from the reader.game system property after Host.start.
 */
package com.veltazo.reader.activity.web;

import static com.veltazo.reader.Screen.next;
import static com.veltazo.reader.Screen.snap;
import static com.veltazo.reader.activity.web.WebBookstoreTest.fetch;
import static com.veltazo.reader.activity.web.WebBookstoreTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.activity.ActFragmentContent;
import com.veltazo.reader.activity.ActLoading;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.service.DownloadApkService;
import com.veltazo.reader.service.DownloadApkThread;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The game centre (GameWebView), opened from the side menu's game entry: its page on the server
 * stand-in (reader.game), a game's download link handed to DownloadApkService (after a confirm off
 * Wi-Fi) and downloaded, and the error page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameCentreTest {

	/**
	 * Application shared by the helpers for services, connectivity and the started-intent queues.
	 */
	private Application app;
	/**
	 * URLs rebuilt in each setUp; the first test compares the loaded URL to games exactly, so its
	 * query string must match what the screen loads.
	 */
	private String games, game;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		games = "http://" + System.getProperty("reader.game") + "/lite/list?from=easou&cate=2";
		game = "http://" + System.getProperty("reader.game") + "/redirect/down/game/tea-garden.apk";
	}

	/**
	 * Plain launch with no extras; setup() takes the activity through create, start and resume.
	 */
	private GameWebView open() {
		return Robolectric.buildActivity(GameWebView.class, new Intent(app, GameWebView.class)).setup().get();
	}

	/** From the app's start, with a book on the shelf: the shelf, then the side menu's game entry. */
	private GameWebView openFromMenu() throws Exception {
		Book book = new Book();
		book.gid = 1001;
		book.name = "青云剑录";
		book.chapter_count = 5;
		BookDaoHelper.getInstance(app).insertBook(book);
		// The loading screen is given focus and the main looper is settled before next() takes the
		// intent it started, from which the shell is built.
		ActivityController<ActLoading> loading = Robolectric.buildActivity(ActLoading.class, new Intent(Intent.ACTION_MAIN)).setup();
		loading.windowFocusChanged(true);
		Host.settle(300);
		ActFragmentContent shell = Robolectric.buildActivity(ActFragmentContent.class, next(loading.get(), ActFragmentContent.class)).setup().get();
		Host.settle(200);
		shell.findViewById(R.id.ll_game).performClick();
		// The menu click must have started GameWebView; its own intent is reused so the screen
		// sees what the menu passes.
		Intent intent = next(shell, GameWebView.class);
		return Robolectric.buildActivity(GameWebView.class, intent).setup().get();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type means offline, with no active network; otherwise a connected network of
		// the given type, for example TYPE_WIFI or TYPE_MOBILE.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private Intent startedDownload() {
		Intent service;
		// Drains the started-service queue and skips other services, so each call consumes what it
		// read and later calls see only newer starts.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (DownloadApkService.class.getName().equals(service.getComponent().getClassName())) {
				return service;
			}
		}
		return null;
	}

	/** Runs the started download until the service stops itself. */
	private void downloaded() throws Exception {
		Host.settle(100);
		DownloadApkService service = Host.get(DownloadApkService.class);
		// Polls in up to 100 further settle rounds of 100, stopping as soon as the service has
		// called stopSelf.
		for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
			Host.settle(100);
		}
		assertTrue("it stops when nothing is left to download", shadowOf(service).isStoppedBySelf());
	}

	/** Runs the started download; the installer is offered the package, which it reads. */
	private Intent installed() throws Exception {
		downloaded();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertNotNull("the installer is offered", install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, so the
		// installer intent must carry it.
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return install;
	}

	@Test
	public void menuOpensTheGameListAndAGamesLinkOnWifiIsDownloaded() throws Exception {
		GameWebView a = openFromMenu();
		WebView web = (WebView) a.findViewById(R.id.game_webview);
		assertEquals(games, loaded(web));
		snap(a, "web-games");
		String page = fetch(games);
		assertTrue(page.contains("星际矿工"));
		// Pulls the href of the anchor whose text is the game's name from the list page's HTML.
		Matcher link = Pattern.compile("href=\"([^\"]+)\">茶园物语<").matcher(page);
		assertTrue(page, link.find());
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A URL derived from the list URL by swapping list for detail stays in the WebView, so the
		// client returns false for it.
		assertFalse("other links load in the page", client.shouldOverrideUrlLoading(web, games.replace("list", "detail")));
		network(ConnectivityManager.TYPE_WIFI);
		// On Wi-Fi a game link is taken by the client (true) and starts the download with no
		// dialog.
		assertTrue(client.shouldOverrideUrlLoading(web, link.group(1)));
		Intent download = shadowOf(app).peekNextStartedService();
		assertEquals(link.group(1), download.getStringExtra("DOWNLOAD_URL"));
		assertEquals(a.getString(R.string.game_support) + 1, download.getStringExtra("DOWNLOAD_NAME"));
		// The action carries the link's hashCode, so each URL gets its own action string.
		assertEquals("ACTION_START_DOWNLOAD" + link.group(1).hashCode(), download.getAction());
		String offered = Host.installerReads(installed());
		// The bytes offered to the installer must equal the body the same link serves over HTTP,
		// and the file the download wrote must hold them too.
		assertEquals(fetch(link.group(1)), offered);
		assertEquals(offered, new String(Files.readAllBytes(new File(DownloadApkThread.getFilePath("/game/tea-garden.apk")).toPath()), "UTF-8"));
	}

	@Test
	public void aRedirectThatNamesNoTargetFailsTheDownloadAtOnce() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system pick a free port; every request is counted and answered with a
		// bare 302 that has no Location header and no body.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		site.start();
		try {
			String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/redirect/down/game/tea-garden.apk";
			// Starts the service directly, with the action and extras in the same form the game
			// client gives them.
			app.startService(new Intent(app, DownloadApkService.class).setAction("ACTION_START_DOWNLOAD" + url.hashCode())
					.putExtra("DOWNLOAD_URL", url).putExtra("DOWNLOAD_NAME", "茶园物语"));
			downloaded();
			// Exactly one request shows the download gives up on a redirect with no target instead
			// of retrying it.
			assertEquals("asked once, not again and again", 1, asked.get());
			assertNull("nothing to install", shadowOf(app).getNextStartedActivity());
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void offWifiTheDownloadWaitsForAConfirmAndOfflineItIsRefused() throws Exception {
		GameWebView a = open();
		WebView web = (WebView) a.findViewById(R.id.game_webview);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// Off Wi-Fi the client still takes the link but shows a confirm dialog instead of starting
		// the service.
		network(ConnectivityManager.TYPE_MOBILE);
		assertTrue(client.shouldOverrideUrlLoading(web, game));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertNull("nothing before the confirm", startedDownload());
		snap(confirm.getWindow().getDecorView(), "web-games-confirm");
		confirm.findViewById(R.id.update_later_bt).performClick();
		assertFalse(confirm.isShowing());
		assertNull(startedDownload());

		// Each attempt shows a new dialog, so the latest one is looked up again before its confirm
		// button is clicked.
		assertTrue(client.shouldOverrideUrlLoading(web, game));
		confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.update_now_bt).performClick();
		assertFalse(confirm.isShowing());
		assertEquals(game, startedDownload().getStringExtra("DOWNLOAD_URL"));

		// Offline the link is still taken, but only a toast appears and no service is started.
		network(-1);
		assertTrue(client.shouldOverrideUrlLoading(web, game));
		assertEquals(a.getString(R.string.game_network_none), ShadowToast.getTextOfLatestToast());
		assertNull(startedDownload());
	}

	@Test
	public void aPageErrorShowsReloadAndNetworkSettings() throws Exception {
		GameWebView a = open();
		WebView web = (WebView) a.findViewById(R.id.game_webview);
		View error = a.findViewById(R.id.error_layout);
		// The four-argument onReceivedError with ERROR_HOST_LOOKUP stands for a failed page load.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no network", games);
		assertEquals(View.VISIBLE, error.getVisibility());
		snap(a, "web-games-error");

		// the loading page in the WebView has a reload button of the same id: use the error page's
		error.findViewById(R.id.loading_error_setting).performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		// Blanking the WebView first proves that the reload below really loads the game list
		// again.
		web.loadUrl("about:blank");
		error.findViewById(R.id.loading_error_reload).performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(games, loaded(web));
	}
}
