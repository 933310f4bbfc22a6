/*
 * Runs every test once per HTML screen, given as a class name, its dashboard row and its title.
 * open() loads the screen by name through an ActivityController and keeps the activity, its
 * WebView and that view's shadow in fields. The tests then call the WebView's client, chrome
 * client and download listener directly, and check started intents, toasts, loaded URLs, menu
 * state and saved state. Helpers such as client(), link() and asset() read those fields, so open()
 * must run first in each test.
 */
package com.ralnofen.doalengkapharian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The four HTML screens take the same paths, so every test runs over each of them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlScreensTest {
	/**
	 * Joined with a screen name to form the activity's class name.
	 */
	private static final String PKG = "com.ralnofen.doalengkapharian.";
	/**
	 * Intent extra naming the page path that a screen loads first.
	 */
	private static final String PAGE = "com.ralnofen.doalengkapharian.NAVIGATION_PAGE";

	/**
	 * Naming each run "{0}" labels it with the screen class name in reports.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// The row is the dashboard position that opens the screen; the title must appear both in
		// the action bar and as the page's <h1>.
		return Arrays.asList(new Object[][] {
			{ "Html102158", 0, "Doa Pagi" },
			{ "Html102318", 1, "Doa Sebelum Tidur" },
			{ "Html102320", 2, "Doa Makan" },
			{ "Html102322", 3, "Doa Perjalanan" },
		});
	}

	private final String screen;
	private final int row;
	private final String title;
	/**
	 * Kept so saveInstanceState can be taken from the most recently opened screen.
	 */
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity activity;
	private WebView webView;
	private ShadowWebView web;

	public HtmlScreensTest(String screen, int row, String title) {
		this.screen = screen;
		this.row = row;
		this.title = title;
	}

	@SuppressWarnings("unchecked")
	private AndromoActivity open(Intent intent, Bundle saved) throws Exception {
		// Loading the class by name lets one test body cover all four screens; the cast is
		// unchecked, hence the suppression.
		final Class<? extends AndromoActivity> cls = (Class<? extends AndromoActivity>) Class.forName(PKG + screen);
		// Pointing the intent at the screen lets both blank intents and intents started by the
		// dashboard open it.
		intent.setClassName(RuntimeEnvironment.getApplication(), PKG + screen);
		controller = Robolectric.buildActivity(cls, intent);
		// Passing a saved bundle to setup simulates recreation after a configuration change.
		activity = (saved == null ? controller.setup() : controller.setup(saved)).get();
		shadowOf(Looper.getMainLooper()).idle();
		webView = (WebView) activity.findViewById(R.id.webView1);
		web = shadowOf(webView);
		return activity;
	}

	private String asset(String page) {
		return "file:///android_asset/" + screen + page;
	}

	private Intent nextStarted() {
		// Reads the application-wide queue of started activities; each call takes one intent off
		// it, or returns null when it is empty.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private WebViewClient client() {
		return web.getWebViewClient();
	}

	/** Sends the link through the String overload, or the WebResourceRequest one when byRequest. */
	private boolean link(String url, boolean byRequest) {
		return byRequest ? client().shouldOverrideUrlLoading(webView, request(url))
				: client().shouldOverrideUrlLoading(webView, url);
	}

	/**
	 * A minimal request: main frame, not a redirect, user gesture, GET, with no headers.
	 */
	private static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	@Test
	public void dashboardRowOpensScreenWithTitleAndPage() throws Exception {
		final Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		final RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition addresses the row by its adapter position.
		recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
		final Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(PKG + screen, started.getComponent().getClassName());

		open(started, null);
		assertEquals(title, activity.getSupportActionBar().getTitle().toString());
		assertEquals(asset("/index.html"), web.getLastLoadedUrl());
		try (InputStream in = activity.getAssets().open(screen + "/index.html")) {
			// The \A delimiter makes Scanner return the whole file as one token.
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>" + title + "</h1>"));
		}
	}

	@Test
	public void navigationPageLoadsFirstAndSavedStateIsRestoredOnRecreation() throws Exception {
		// The PAGE extra replaces index.html as the first page loaded.
		open(new Intent().putExtra(PAGE, "/sub/page.html"), null);
		assertEquals(asset("/sub/page.html"), web.getLastLoadedUrl());
		// Pushing a history entry makes other.html the current page, so the saved state records
		// it.
		web.pushEntryToHistory(asset("/other.html"));
		final Bundle saved = new Bundle();
		controller.saveInstanceState(saved);

		open(new Intent(), saved);
		assertEquals(asset("/other.html"), web.getLastLoadedUrl());
		// Saved state wins over the PAGE extra when both are present.
		open(new Intent().putExtra(PAGE, "/sub/page.html"), saved);
		assertEquals(asset("/other.html"), web.getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsAndShowsProgressFromPageStartToFinish() throws Exception {
		open(new Intent(), null);
		final String url = asset("/index.html");
		// The page starts loading before the menu exists, so creating the menu must already show
		// the spinner.
		client().onPageStarted(webView, url, null);
		final MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		final MenuItem refresh = menu.findItem(R.id.refresh);
		// While a page loads, the refresh item's action view is a ProgressBar; it is cleared once
		// the page finishes.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		client().onPageFinished(webView, url);
		assertNull(refresh.getActionView());

		// Selecting refresh is consumed and triggers exactly one reload, followed by the same
		// spinner cycle.
		assertTrue(activity.onOptionsItemSelected(refresh));
		assertEquals(1, web.getReloadInvocations());
		client().onPageStarted(webView, url, null);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		client().onPageFinished(webView, url);
		assertNull(refresh.getActionView());
	}

	@Test
	public void backWalksWebViewHistoryThenLeaves() throws Exception {
		open(new Intent(), null);
		// With history available, back is consumed by goBack and the screen stays open.
		web.setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		web.setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A tracked key-up with no history falls through to Activity's default back handling,
		// which finishes the screen; goBack must not be called again.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK,
				new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void specialLinksGoToOtherAppsOrToastWhenNoneTakesThem() throws Exception {
		open(new Intent(), null);
		// Each entry gives the link, the intent action expected for it, and the name of the string
		// shown when no app takes it.
		final String[][] links = {
			{ "tel:12345", Intent.ACTION_DIAL, "dialer_not_available" },
			{ "sms:12345", Intent.ACTION_VIEW, "no_app_found_to_open_url" },
			{ "smsto:12345", Intent.ACTION_SENDTO, "no_app_found_to_open_url" },
			{ "mailto:doa@example.org", Intent.ACTION_VIEW, "no_email_clients_configured" },
			{ "geo:-6.2,106.8", Intent.ACTION_VIEW, "no_app_found_to_open_map_location" },
			{ "market://details?id=x.y", Intent.ACTION_VIEW, "no_app_found_to_open_market_link" },
			{ "vnd.youtube:abc", Intent.ACTION_VIEW, "no_app_found_to_open_url" },
		};
		final Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < links.length; i++) {
			// Even entries use the String overload here and odd ones in the second loop, so every
			// link goes through both overloads.
			assertTrue(links[i][0], link(links[i][0], i % 2 == 0));
			final Intent sent = nextStarted();
			assertEquals(links[i][1], sent.getAction());
			assertEquals(links[i][0], sent.getData().toString());
		}
		// With checkActivities on, starting an activity that nothing resolves throws, which drives
		// each screen into its toast branch.
		shadowOf(app).checkActivities(true);
		for (int i = 0; i < links.length; i++) {
			assertTrue(link(links[i][0], i % 2 == 1));
			// Looks up the message's string resource by name.
			final int message = app.getResources().getIdentifier(links[i][2], "string", app.getPackageName());
			assertEquals(links[i][0], app.getString(message), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void internalLinkOpensNamedScreenWithPageOrToasts() throws Exception {
		open(new Intent(), null);
		assertTrue(link("andromo://Html102320/sub/p.html#akhir", false));
		Intent sent = nextStarted();
		assertEquals(PKG + "Html102320", sent.getComponent().getClassName());
		assertEquals("/sub/p.html#akhir", sent.getStringExtra(PAGE));
		assertTrue(link("andromo://Html102322/q.html?bab=3", true));
		sent = nextStarted();
		assertEquals(PKG + "Html102322", sent.getComponent().getClassName());
		assertEquals("/q.html?bab=3", sent.getStringExtra(PAGE));
		assertTrue(link("andromo://Html102318/index.html", false));
		assertEquals("/index.html", nextStarted().getStringExtra(PAGE));

		// An unknown screen name starts nothing and shows failed_to_open_url with the full link.
		assertTrue(link("andromo://Missing/x.html", true));
		assertNull(nextStarted());
		assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://Missing/x.html"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webLinksLoadInPlaceAndAboutBlankReplaysTheLastLink() throws Exception {
		open(new Intent(), null);
		// Web links return false, so the WebView loads them itself.
		assertFalse(link("https://example.org/a.html", false));
		assertFalse(link("https://example.org/b.html", true));
		// about:blank is consumed and reloads the last link seen, b.html here.
		assertTrue(link("about:blank", false));
		assertEquals("https://example.org/b.html", web.getLastLoadedUrl());
		assertTrue(link("", false));

		// After a tel: link, about:blank replays that link as a dial intent.
		assertTrue(link("tel:555", true));
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
		assertTrue(link("about:blank", true));
		final Intent replayed = nextStarted();
		assertEquals(Intent.ACTION_DIAL, replayed.getAction());
		assertEquals("tel:555", replayed.getData().toString());
	}

	@Test
	public void geolocationIsDeniedAndAPermissionResultAnswersAPendingPromptOnce() throws Exception {
		open(new Intent(), null);
		final List<String> answers = new ArrayList<>();
		final GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				answers.add(origin + " " + allow + " " + retain);
			}
		};
		final WebChromeClient chrome = web.getWebChromeClient();
		// Geolocation is off by default, so the prompt is denied at once without retaining the
		// choice.
		chrome.onGeolocationPermissionsShowPrompt("https://a.example", callback);
		assertEquals(Arrays.asList("https://a.example false false"), answers);

		// The prompt is only kept pending with geolocation on, which the screens' flag allows.
		final Field enabled = activity.getClass().getDeclaredField("geolocationEnabled");
		enabled.setAccessible(true);
		enabled.setBoolean(activity, true);
		final String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
		final int g = PackageManager.PERMISSION_GRANTED;
		chrome.onGeolocationPermissionsShowPrompt("https://b.example", callback);
		// The first result answers the pending b prompt with allow; the second finds nothing
		// pending and adds no answer.
		activity.onRequestPermissionsResult(1, perms, new int[] { g, g });
		activity.onRequestPermissionsResult(1, perms, new int[] { g, g });
		chrome.onGeolocationPermissionsShowPrompt("https://c.example", callback);
		// An empty result array answers the c prompt as a denial.
		activity.onRequestPermissionsResult(1, perms, new int[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
		// With the permissions already granted, the prompt is allowed at once without a pending
		// request.
		chrome.onGeolocationPermissionsShowPrompt("https://d.example", callback);
		assertEquals(Arrays.asList("https://a.example false false", "https://b.example true false",
				"https://c.example false false", "https://d.example true false"), answers);
	}

	@Test
	public void databaseQuotaDoublesAndDownloadsGoToAnAppForTheirType() throws Exception {
		open(new Intent(), null);
		final long[] quota = { 0 };
		web.getWebChromeClient().onExceededDatabaseQuota("https://example.org", "db", 0, 5000000L, 0,
				new WebStorage.QuotaUpdater() {
					@Override
					public void updateQuota(long newQuota) {
						quota[0] = newQuota;
					}
				});
		// The new quota is twice the estimated size: 2 × 5,000,000 = 10,000,000.
		assertEquals(10000000L, quota[0]);

		final String url = "https://example.org/doa.pdf";
		web.getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
		Intent sent = nextStarted();
		// A download is handed to an app as a VIEW of the URL with its MIME type.
		assertEquals(Uri.parse(url), sent.getData());
		assertEquals("application/pdf", sent.getType());

		// No app for the type: the URL is opened as a plain link.
		final Application app = RuntimeEnvironment.getApplication();
		// The fake browser handles only https VIEW with no type, so the typed intent fails to
		// resolve once checkActivities is on.
		final ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		final IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
		shadowOf(app).checkActivities(true);
		web.getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
		sent = nextStarted();
		assertEquals(Uri.parse(url), sent.getData());
		// The fallback intent has no type set.
		assertNull(sent.getType());
	}
}
