/*
 * Shows an HTML screen in a WebView. The first page is a bundled asset page named by an intent
 * extra, else the saved WebView state, else a URL from a string resource. PageWebViewClient sends
 * every navigation through routeUrl, which hands special schemes and internal links to other
 * activities. Ordinary links stay in the WebView or open outside it, depending on openExternally.
 * PermissionChromeClient answers page geolocation prompts and parks the callback and origin in
 * geoCallback and geoOrigin until onRequestPermissionsResult gets request code 1. The client
 * callbacks and the options menu share pageLoading and refreshItem to show a progress view while a
 * page loads.
 */
package com.ralnofen.doalengkapharian;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html102158 extends AndromoActivity {

	/**
	 * Requested together under request code 1; onRequestPermissionsResult counts the prompt as
	 * granted only when every returned entry is granted.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	WebView webView;
	MenuItem refreshItem;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * -1 marks the id as unresolved; onCreate resolves it only while it still holds -1, so a value
	 * already set is kept.
	 */
	int adSlotId = -1;

	private int pendingCode = -1;
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it because a
	 * page can start loading before the menu exists, while refreshItem is still null.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom-related settings in onCreate together; pinch zoom follows it, but the
	 * on-screen zoom buttons are always hidden.
	 */
	private boolean zoomEnabled = true;

	// pending geolocation prompt, answered in onRequestPermissionsResult
	private GeolocationPermissions.Callback geoCallback = null;
	/**
	 * Set and cleared together with geoCallback; onRequestPermissionsResult ignores request code 1
	 * unless both are non-null.
	 */
	private String geoOrigin = null;

	@Override
	protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this,"material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html102158_activity_title);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

  @Override
    protected boolean isDetailActivity() {
            return false;
    }


@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// resolve ad slot id if not already set
		if (adSlotId == -1) {
			adSlotId = AdPageIdResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html102158_activity_title);

		// The CookieSyncManager instance must exist before getInstance() is called in onPause,
		// onResume and onPageFinished, so it is created before any page can load.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new PermissionChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");  
		webView.getSettings().setDomStorageEnabled(true);
		
        // allow mixed content and third-party cookies on API 21 and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) { // enable plugins on API 8 and above
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
		// A download is handed to whatever app handles its MIME type; if no activity matches, the
		// bare URL is opened through IntentFactory instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					IntentFactory.openUrl(webView.getContext(), url);
				}

			}
		});

		// Starts empty so that a missing intent counts as no navigation page; getStringExtra can
		// still return null, hence the null check below.
		String navigationPage = "";
		Intent intent = getIntent();
		
		if(intent != null) {
			navigationPage = intent.getStringExtra("com.ralnofen.doalengkapharian.NAVIGATION_PAGE");
		}

		// A navigation page extra is appended to this screen's asset folder. Saved WebView state
		// takes precedence over it, so a recreated screen keeps the user's pages.
		if(navigationPage != null && !navigationPage.equals("") && savedInstanceState == null) {
			String localFilePage = "file:///android_asset/Html102158" + navigationPage;
			webView.loadUrl(localFilePage);
		} else {
			// Restore or load webview.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html102158_webview_content));
			}
		}

		// load content ads
		AdBannerLoader.load(
			this,
			findViewById(R.id.contentAdLayout),
			AdConfig.AdPlacement.BANNER
		);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate; without it, recreating the activity would lose the
		// current page and the back history.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Code 1 matches the requests made by PermissionChromeClient. Other codes, or a result
		// with no pending prompt, go to the superclass.
		if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
			boolean grantedAll = false;
			// An empty result array counts as denied, because grantedAll stays false unless there
			// is at least one entry.
			if (grantResults.length > 0) {
				grantedAll = true;
				for (int gr : grantResults) {
					if (gr != PackageManager.PERMISSION_GRANTED) {
						grantedAll = false;
						break;
					}
				}
			}

			// The last argument asks WebView not to retain the decision, so the same origin is
			// prompted again next time; the pending fields are then cleared.
			this.geoCallback.invoke(this.geoOrigin, grantedAll, false);
			this.geoCallback = null;
			this.geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Replaces the refresh item with an indeterminate progress layout; it does nothing until the
	 * options menu has been created.
	 */
	final protected void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history and only leaves the activity once there is
		// no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);

		// Catches up for a page that began loading before refreshItem existed.
		if (pageLoading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case (R.id.refresh): {
				if (webView != null) {
					webView.reload();
				}

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Called by reflection and by name, so a WebView without the method is skipped without an
		// error.
		invokeWebViewMethod("onPause");
		// Stopped here and restarted in onResume, so cookies are synced only while the screen is
		// in the foreground.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerLoader.load(
			this,
			findViewById(R.id.contentAdLayout),
			AdConfig.AdPlacement.BANNER
		);
	}

	/**
	 * Looks up a public no-argument WebView method by name. A missing method, an access failure or
	 * an exception inside the call is swallowed, and a null webView is skipped.
	 */
	private void invokeWebViewMethod(String name) {
		try {
			if (webView != null) {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			}
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	private final class PermissionChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size whatever the current quota is: an estimate of 1 MB
			// yields a 2 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// With geolocationEnabled false the origin is refused at once, and the user is never
			// asked.
			if (Html102158.this.geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(
						Html102158.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED &&

						android.support.v4.content.ContextCompat.checkSelfPermission(
							Html102158.this, Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
					// Both permissions are already held, so the page is allowed at once and
					// nothing is stored.
					callback.invoke(origin, true, false);
				} else {
					// Kept so that the asynchronous permission result or the dialog buttons can
					// answer the page later.
					Html102158.this.geoCallback = callback;
					Html102158.this.geoOrigin = origin;

					// When a rationale is due, a dialog explains the request first: OK starts the
					// system request, and Cancel or dismissing the dialog refuses the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html102158.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html102158.this,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Html102158.this, locationPermissions, 1);
										break;

									case Dialog.BUTTON_NEGATIVE:
										Html102158.this.geoCallback.invoke(
												Html102158.this.geoOrigin, false, false);
										break;
								}
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html102158.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									Html102158.this.geoCallback.invoke(
											Html102158.this.geoOrigin, false, false);
								}
							})
							.create()
							.show();
					} else {
						// No rationale is needed, so the system permission request starts
						// directly; the answer arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(
								Html102158.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL routed, loaded or handed off; the about:blank branch of routeUrl replays it.
		 */
		String lastUrl = "";

		@Override
		public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}

			// Flushes cookies after each finished page so they persist.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onLoadResource(WebView view, String url) { }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) { }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
			// A null or empty URL is blocked, since true stops the WebView from loading it, and is
			// recorded as the last URL.
			if (pageUrl == null || pageUrl.equals("")) {
				lastUrl = pageUrl;
				return true;
			}

			final Uri uri = Uri.parse(pageUrl);
			return routeUrl(view, uri);
		}
		
		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return routeUrl(view, uri);
		}

		/**
		 * Returns true only if the activity started. A resource id of 0 suppresses the failure
		 * toast. The callers ignore the result and still return true, so the WebView never loads
		 * these URLs itself.
		 */
		private boolean launchActivityForUri(String action, Uri uri, int errorMessageResId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception ex) {
				if (errorMessageResId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT)
						.show();
				}

				return false;
			}
		}

        /**
         * Unlike launchActivityForUri, this builds the intent through IntentFactory and always
         * shows the same failure toast.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent i = IntentFactory.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                Toast.makeText(
                    getApplicationContext(),
                    R.string.no_app_found_to_open_url,
                    Toast.LENGTH_SHORT
                ).show();

                return false;
            }
        }

		/**
		 * Returns true when the app has dealt with the URL and the WebView must not load it, false
		 * to let the WebView load it. The first matching branch wins, so internal links come
		 * before scheme checks, and these schemes come before openExternally.
		 */
		private boolean routeUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String pageUrl = uri.toString();
			
			// Internal links open inside the app; on failure a toast shows the display form of the
			// URI, and the load is blocked either way.
			if (UriSchemeChecker.isInternalLink(uri)) {
				if (!IntentFactory.openInternalLink(Html102158.this, uri)) {
					Toast.makeText(
						getApplicationContext(),
						getString(
							R.string.failed_to_open_url,
							UriSchemeChecker.toDisplayString(uri)
						),
						Toast.LENGTH_SHORT
					).show();
				}

				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and places no call.
				launchActivityForUri(
					Intent.ACTION_DIAL,
					ExternalUriResolver.transform(UriSchemeChecker.toDialUri(uri), 5432),
					R.string.dialer_not_available
				);
				return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchSchemeIntent(
					ExternalUriResolver.transform(uri, 5432),
					scheme
				);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchActivityForUri(
					Intent.ACTION_VIEW,
					ExternalUriResolver.transform(uri, 5418),
					R.string.no_email_clients_configured
				);
				return true;
			} else if ("geo".equals(scheme)) {
				launchActivityForUri(
					Intent.ACTION_VIEW,
					ExternalUriResolver.transform(uri, 5418),
					R.string.no_app_found_to_open_map_location
				);
				return true;
            } else if ("market".equals(scheme)) {
                launchActivityForUri(
                    Intent.ACTION_VIEW,
                    ExternalUriResolver.transform(uri, 5432),
                    R.string.no_app_found_to_open_market_link
                );
                return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchActivityForUri(
					Intent.ACTION_VIEW,
					ExternalUriResolver.transform(uri, 5383),
					R.string.no_app_found_to_open_url
				);
				return true;
			} else if (openExternally) {
				// open the link outside the WebView, report failures with a toast
				Uri openUri = null;
				String openUrl = null;
				try {
					if (UriSchemeChecker.isLoadableInWebView(uri)) {
						lastUrl = pageUrl;
						return false;
					}
					openUri = ExternalUriResolver.resolveUri(uri);
					openUrl = openUri.toString();

					try {
						IntentFactory.openUrl(view.getContext(), openUrl);
					} catch (ActivityNotFoundException ew) {
						Toast.makeText(
							getApplicationContext(),
							R.string.no_app_found_to_open_url,
							Toast.LENGTH_SHORT
						).show();
					}

					lastUrl = openUrl;
					return true;
				} catch (Exception ex2) {
					if (UriSchemeChecker.isLoadableInWebView(uri)) {
						Toast.makeText(
							getApplicationContext(),
							getString(
								R.string.failed_to_open_url,
								UriSchemeChecker.formatForDisplay(
									UriSchemeChecker.toDisplayString(uri)
								)
							),
							Toast.LENGTH_SHORT
						).show();

						lastUrl = pageUrl;
					} else if (openUri != null) {
						Toast.makeText(
							getApplicationContext(),
							getString(
								R.string.failed_to_open_url,
								UriSchemeChecker.toDisplayString(openUri)
							),
							Toast.LENGTH_SHORT
						).show();

						lastUrl = openUrl;
					} else {
						Toast.makeText(
							getApplicationContext(),
							getString(
								R.string.failed_to_open_url,
								UriSchemeChecker.toDisplayString(uri)
							),
							Toast.LENGTH_SHORT
						).show();

						lastUrl = pageUrl;
					}

					return true;
				}
			} else {
				// This asset URL is always left for the WebView to load, before the about:blank
				// handling.
				if ("file:///android_asset/webkit/".equals(pageUrl)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(pageUrl)) {
					// blank page after a special link: route the previous url again or reload it
					Uri lastUri = Uri.parse(lastUrl);
					// After a special link, lastUrl holds that link. Routing it again relaunches
					// the external app: after a tel link, the tel branch runs once more. Any other
					// previous URL is loaded again, so the view does not stay blank.
					boolean routeBack = false;
					if (lastUri != null) {
						String lastUriScheme = lastUri.getScheme();
						routeBack = "andromo".equals(lastUriScheme) ||
							"tel".equals(lastUriScheme) ||
							"mailto".equals(lastUriScheme) ||
							"geo".equals(lastUriScheme) ||
							"market".equals(lastUriScheme) ||
							"vnd.youtube".equals(lastUriScheme) ||
							"sms".equals(lastUriScheme) ||
							"smsto".equals(lastUriScheme);
					}

					if (routeBack) {
						routeUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}

					return true;
				}

				// Ordinary links are recorded and loaded by the WebView itself.
				lastUrl = pageUrl;
				return false;
			}
		}

	}

}
