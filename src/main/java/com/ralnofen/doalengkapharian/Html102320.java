/*
 * Shows bundled HTML pages in a WebView on a toolbar screen with a content banner ad. onCreate
 * configures the WebView and loads a page extra, saved WebView state or a default page.
 * WebPageClient routes each link: internal links and tel, sms, mailto, geo, market and vnd.youtube
 * links go to other screens or apps, and other pages load in place, with lastUrl shared so an
 * about:blank load can re-handle the previous target. WebChromeHandler answers geolocation
 * prompts, parking the callback in pendingLocationCallback and pendingLocationOrigin until
 * onRequestPermissionsResult with request code 1 or the rationale dialog resolves it. onPause and
 * onResume forward to the WebView by reflection and stop or start cookie syncing.
 */
package com.ralnofen.doalengkapharian;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html102320 extends AndromoActivity {
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * -1 means not yet resolved; onCreate fills it from AdPageIdResolver only while it still holds
     * -1.
     */
    int pageId = -1;
    private int unusedCounter = -1;
    /**
     * When false, sms and smsto links go through launchIntentForScheme. When true, they skip that
     * branch and reach the generic branch, where pages the WebView can load stay in place and the
     * rest are resolved and opened externally.
     */
    private boolean externalSchemeHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created during a load can
     * still show the progress indicator.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Non-null only while a geolocation prompt waits for the runtime permission answer.
     * onRequestPermissionsResult invokes it and clears it together with pendingLocationOrigin.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;
    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent classes come from a string array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html102320_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on the first create of this instance, so a value already set is kept.
        if (pageId == -1) pageId = AdPageIdResolver.resolve(this);
        setToolbarTitle(R.string.Html102320_activity_title);
        // The cookie sync manager must exist before its getInstance() calls in onPageFinished,
        // onPause and onResume.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built by hand from the package name, pointing at the app's
        // databases directory.
        String dbPath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(dbPath);
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop on, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons, while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to another app as ACTION_VIEW with the reported MIME type. If no
        // app accepts that, IntentFactory.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentFactory.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the check below treats
            // like an empty page.
            page = intent.getStringExtra("com.ralnofen.doalengkapharian.NAVIGATION_PAGE");
        }
        // The page extra is honored only on a fresh create, never over restored state.
        if (page != null && !page.equals("") && savedInstanceState == null) {
            String fullPageName = "file:///android_asset/Html102320" + page;
            webView.loadUrl(fullPageName);
        } else if (savedInstanceState != null) {
            // Saved WebView state wins over a page extra, so a recreated screen keeps the user's
            // pages. With neither, the default content is loaded.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html102320_webview_content));
        }

        // The banner goes into contentAdLayout here. onDelayedAdLoad repeats the same load later.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView history is saved beside the activity's own state. onCreate restores it.
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the only code this screen requests, used for location. Other codes pass to the
        // base class.
        switch (requestCode) {
            case 1:
                // If no prompt is waiting, the result is passed on to the base class instead of
                // being consumed.
                if (pendingLocationCallback != null && pendingLocationOrigin != null) {
                    boolean granted = true;
                    // An empty result array, as when the request is interrupted, counts as denied.
                    // Any single denial also denies, so fine granted with coarse denied gives
                    // false.
                    if (grantResults.length > 0) {
                        for (int r : grantResults) {
                            if (r != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    } else {
                        granted = false;
                    }
                    // The final false tells the WebView not to retain the decision, so each later
                    // prompt asks again.
                    pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
                    // Cleared after answering so a later result cannot invoke the same callback
                    // twice.
                    pendingLocationCallback = null;
                    pendingLocationOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private final class WebPageClient extends WebViewClient {
        /**
         * Last URL this client routed. The about:blank branch reloads or re-dispatches it.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // The menu may not exist yet, hence the null check. Clearing the action view puts the
            // refresh icon back.
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before updating the item, so a menu inflated later still picks up
            // the loading state.
            pageLoading = true;
            updateRefreshItem();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed by returning true, so the WebView does not try to
            // load it.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * API 24 and later call this overload. Both overloads funnel into handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns whether an app was started, and a toastMsgId of 0 suppresses the toast. The
         * callers in handleUrl ignore the result and consume the URL anyway.
         */
        private boolean launchIntentForAction(String action, Uri uri, int toastMsgId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastMsgId != 0) {
                    Toast.makeText(getApplicationContext(), toastMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * IntentFactory.createIntent builds the scheme-specific intent. Any failure, including no
         * matching app, shows the generic toast.
         */
        private boolean launchIntentForScheme(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentFactory.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true consumes the URL and returning false lets the WebView load it. The checks
         * run in order, so tel, mailto, geo, market and vnd.youtube always leave the WebView
         * whatever externalSchemeHandling says, and only sms depends on that flag.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // Internal links never load in the WebView. A failed open only shows a toast naming a
            // readable form of the link.
            if (UriSchemeChecker.isInternalLink(uri)) {
                if (!IntentFactory.openInternalLink(Html102320.this, uri)) {
                    String helpfulUrl = UriSchemeChecker.toDisplayString(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, helpfulUrl), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel link is converted to a dial URI and opened with ACTION_DIAL, which fills
                // in the dialer without placing the call.
                Uri telUri = UriSchemeChecker.toDialUri(uri);
                // Each external URI passes through ExternalUriResolver.transform with a per-scheme
                // argument before an intent is built.
                launchIntentForAction(Intent.ACTION_DIAL, ExternalUriResolver.transform(telUri, 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForScheme(ExternalUriResolver.transform(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentForAction(Intent.ACTION_VIEW, ExternalUriResolver.transform(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentForAction(Intent.ACTION_VIEW, ExternalUriResolver.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentForAction(Intent.ACTION_VIEW, ExternalUriResolver.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentForAction(Intent.ACTION_VIEW, ExternalUriResolver.transform(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemeHandling) {
                Uri newUri = null;
                String newUrl = null;
                try {
                    // URLs the checker deems loadable stay in the WebView and are recorded in
                    // lastUrl.
                    if (UriSchemeChecker.isLoadableInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        // Other URLs are resolved and opened externally. A missing handler only
                        // shows a toast, and the URL is consumed either way.
                        newUri = ExternalUriResolver.resolveUri(uri);
                        newUrl = newUri.toString();
                        try {
                            IntentFactory.openUrl(view.getContext(), newUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = newUrl;
                        return true;
                    }
                } catch (Exception e) {
                    // The toast names the most useful URL known at failure: the original if it was
                    // loadable, else the resolved one if resolution got that far, else the
                    // original.
                    if (UriSchemeChecker.isLoadableInWebView(uri)) {
                        String helpfulUrl = UriSchemeChecker.formatForDisplay(UriSchemeChecker.toDisplayString(uri));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, helpfulUrl), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (newUri != null) {
                        String helpfulUrl = UriSchemeChecker.toDisplayString(newUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, helpfulUrl), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                    } else {
                        String helpfulUrl = UriSchemeChecker.toDisplayString(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, helpfulUrl), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Re-handle the last requested URL instead of showing a blank page
                uri = Uri.parse(lastUrl);
                scheme = uri.getScheme();
                boolean andromo = "andromo".equals(scheme);
                boolean tel = "tel".equals(scheme);
                boolean mailto = "mailto".equals(scheme);
                boolean geo = "geo".equals(scheme);
                boolean market = "market".equals(scheme);
                boolean youtube = "vnd.youtube".equals(scheme);
                boolean sms = "sms".equals(scheme);
                boolean smsto = "smsto".equals(scheme);
                // Schemes the dispatcher routes to apps are re-dispatched through handleUrl.
                // Anything else is reloaded in the WebView instead of the blank page.
                if (andromo || tel || mailto || geo || market || youtube || sms || smsto) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Plain page loads are recorded and left to the WebView.
                lastUrl = url;
                return false;
            }
        }
    }

    /**
     * Swaps the refresh action for an indeterminate progress layout. onPageFinished removes it
     * again.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and only leaves the screen when there is none.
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
        // Kept so the page callbacks can toggle the progress view. It stays null until the menu is
        // inflated, which is why every user checks it.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Covers a load that started before the menu existed.
        if (pageLoading) updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            // The refresh item is consumed even when there is no WebView to reload.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause is looked up by name, so any failure to find or call it is silently
        // ignored.
        invokeWebViewMethod("onPause");
        // Background cookie sync stops while paused, and onResume restarts it.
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
        // Pairs with the stopSync in onPause.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Repeats the banner load done in onCreate for a deferred ad.
        AdBannerLoader.load(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    // Calls a no-argument WebView method by name, ignoring any failure
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public no-argument methods. A name that does not match one
                // throws NoSuchMethodException, which is swallowed below.
                java.lang.reflect.Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private final class WebChromeHandler extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is raised to twice the estimated size regardless of the current quota,
            // e.g. an estimate of 5 MB yields 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both location permissions must already be granted. Then the origin is allowed at
                // once without retaining the decision.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html102320.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html102320.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is parked for onRequestPermissionsResult, or for the dialog's
                    // Cancel and dismiss handlers.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // A rationale is shown if the system says either permission needs explaining.
                    // OK then requests both, while Cancel or dismissing denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html102320.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html102320.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String rationale = Html102320.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html102320.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html102320.this).setMessage(rationale).setPositiveButton(android.R.string.ok, dialogOnClickListener).setNegativeButton(android.R.string.cancel, dialogOnClickListener).setOnCancelListener(dialogOnCancelListener).create().show();
                    } else {
                        // With no rationale needed, both permissions are requested directly under
                        // code 1.
                        ActivityCompat.requestPermissions(Html102320.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation disabled, every origin is refused and the refusal is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }
}
