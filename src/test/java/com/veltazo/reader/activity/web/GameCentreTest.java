package com.veltazo.reader.activity.web;

import static com.veltazo.reader.Screen.next;
import static com.veltazo.reader.Screen.snap;
import static com.veltazo.reader.activity.web.WebBookstoreTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.veltazo.reader.service.DownloadApkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The game centre (GameWebView), opened from the side menu's game entry: its page, a game's
 * download link handed to DownloadApkService (after a confirm off Wi-Fi), and the error page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameCentreTest {

	private static final String GAMES = "http://sportal.np.mobilem.360.cn/lite/list?from=easou&cate=2";
	private static final String GAME = "http://api.np.mobilem.360.cn/redirect/down/?sid=7&name=game.apk";

	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
	}

	private GameWebView open() {
		return Robolectric.buildActivity(GameWebView.class, new Intent(app, GameWebView.class)).setup().get();
	}

	/** As the side menu's game entry opens it. */
	private GameWebView openFromMenu() throws Exception {
		ActFragmentContent shell = Robolectric.buildActivity(ActFragmentContent.class,
				new Intent(app, ActFragmentContent.class)).setup().get();
		Host.settle(200);
		shell.findViewById(R.id.ll_game).performClick();
		Intent intent = next(shell, GameWebView.class);
		return Robolectric.buildActivity(GameWebView.class, intent).setup().get();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private Intent startedDownload() {
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (DownloadApkService.class.getName().equals(service.getComponent().getClassName())) {
				return service;
			}
		}
		return null;
	}

	@Test
	public void menuOpensTheGameListAndAGamesLinkOnWifiIsDownloaded() throws Exception {
		GameWebView a = openFromMenu();
		WebView web = (WebView) a.findViewById(R.id.game_webview);
		assertEquals(GAMES, loaded(web));
		snap(a, "web-games");
		WebViewClient client = shadowOf(web).getWebViewClient();

		assertFalse("other links load in the page", client.shouldOverrideUrlLoading(web, "http://sportal.np.mobilem.360.cn/lite/detail?id=7"));
		network(ConnectivityManager.TYPE_WIFI);
		assertTrue(client.shouldOverrideUrlLoading(web, GAME));
		Intent download = startedDownload();
		assertEquals(GAME, download.getStringExtra("DOWNLOAD_URL"));
		assertEquals(a.getString(R.string.game_support) + 1, download.getStringExtra("DOWNLOAD_NAME"));
		assertEquals("ACTION_START_DOWNLOAD" + GAME.hashCode(), download.getAction());
	}

	@Test
	public void offWifiTheDownloadWaitsForAConfirmAndOfflineItIsRefused() throws Exception {
		GameWebView a = open();
		WebView web = (WebView) a.findViewById(R.id.game_webview);
		WebViewClient client = shadowOf(web).getWebViewClient();

		network(ConnectivityManager.TYPE_MOBILE);
		assertTrue(client.shouldOverrideUrlLoading(web, GAME));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertNull("nothing before the confirm", startedDownload());
		snap(confirm.getWindow().getDecorView(), "web-games-confirm");
		confirm.findViewById(R.id.update_later_bt).performClick();
		assertFalse(confirm.isShowing());
		assertNull(startedDownload());

		assertTrue(client.shouldOverrideUrlLoading(web, GAME));
		confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.update_now_bt).performClick();
		assertFalse(confirm.isShowing());
		assertEquals(GAME, startedDownload().getStringExtra("DOWNLOAD_URL"));

		network(-1);
		assertTrue(client.shouldOverrideUrlLoading(web, GAME));
		assertEquals(a.getString(R.string.game_network_none), ShadowToast.getTextOfLatestToast());
		assertNull(startedDownload());
	}

	@Test
	public void aPageErrorShowsReloadAndNetworkSettings() throws Exception {
		GameWebView a = open();
		WebView web = (WebView) a.findViewById(R.id.game_webview);
		View error = a.findViewById(R.id.error_layout);
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no network", GAMES);
		assertEquals(View.VISIBLE, error.getVisibility());
		snap(a, "web-games-error");

		// the loading page in the WebView has a reload button of the same id: use the error page's
		error.findViewById(R.id.loading_error_setting).performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		web.loadUrl("about:blank");
		error.findViewById(R.id.loading_error_reload).performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(GAMES, loaded(web));
	}
}
