/*
 * Shows bundled HTML pages or a configured URL in a WebView and sends links with special schemes
 * to other apps. onCreate sets up JavaScript, storage, zoom and downloads, then loads a page path
 * from the intent, the saved WebView state, or a URL from a string resource. HtmlViewClient sets
 * the shared `loading` flag and the refresh spinner that onCreateOptionsMenu also reads, and
 * decides for each URL whether the WebView loads it itself. HtmlChromeClient keeps a pending
 * geolocation callback and origin in fields that onRequestPermissionsResult answers under request
 * code 1. The lifecycle methods pause and resume the WebView by reflection and stop and start
 * cookie syncing.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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

/**
 * Screen hooks such as content view, toolbar, analytics labels and parent checks are overrides of
 * AndromoActivity that return fixed values; the WebView work happens in onCreate and the two inner
 * clients.
 */
public class Html102318 extends AndromoActivity {
    /**
     * -1 means not yet resolved; onCreate resolves it only while it still holds -1.
     */
    int pageId = -1;

    private int savedRequestCode = -1;
    /**
     * When true, handleUrlScheme skips its sms branch and sends other URLs the WebView cannot load
     * through ExternalUriResolver.resolveUri and IntentFactory.openUrl.
     */
    private boolean handleExternally = false;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Set by HtmlViewClient when a page starts and finishes; onCreateOptionsMenu reads it so that
     * a menu built while a page is still loading shows the spinner at once.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and
     * onGeolocationPermissionsShowPrompt, which refuses every request while this is false.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Fine and coarse location are requested together under request code 1, and a grant counts
     * only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Holds the WebView's geolocation request while the system permission dialog is open;
     * onRequestPermissionsResult answers it and then clears this field and pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Delegates to the shared static checker declared below onCreate, passing the fixed key
     * "material".
     */
    protected boolean isParentReachable() {
        return reachabilityChecker.isParentReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html102318_activity_title);
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    protected boolean isDetailActivity() {

        return false;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (pageId == -1) {
            // The resolved id is kept, so a later onCreate on the same instance does not resolve
            // it again.
            pageId = AdPageIdResolver.resolve(this);
        }


        setToolbarTitle(R.string.Html102318_activity_title);

        // Create cookie sync manager
        CookieSyncManager.createInstance(this);
        
        // Create the web view
        webView = findViewById(R.id.webView1);

        // The chrome client handles geolocation prompts and database quota, and the view client
        // routes link clicks. Both are set before the first load so that they see every page.
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new HtmlViewClient());

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Enable touch-screen optimizations
        webView.getSettings().setLightTouchEnabled(true);

        // Enable database and DOM storage
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so each app build stores WebView databases in
        // its own data directory.
        webView.getSettings().setDatabasePath(
                "/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // Enable mixed content mode if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources. The mixed
            // content and third-party cookie calls exist only from Lollipop on, hence the version
            // check.
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins if possible
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom support
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        // The wide viewport and overview mode together let pages laid out for desktop start fully
        // zoomed out.
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Listen for downloads
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent,
                    String contentDisposition, final String mimeType,
                    long contentLength) {

                // Offers the download to an app registered for its MIME type. If no app matches,
                // IntentFactory.openUrl is tried with the same URL instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    IntentFactory.openUrl(webView.getContext(), url);
                }
            }

        });

        // Initiate web view load
        String destination = "";
        
        // Check for a navigation page passed in the intent
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the next test treats
            // like an empty string.
            destination = intent.getStringExtra(
                        "com.ralnofen.doalengkapharian.NAVIGATION_PAGE");
        }
            
        if (destination != null && !destination.equals("") && savedInstanceState == null) {
            String urlBase = "file:///android_asset/Html102318";
            String url = urlBase + destination;
            webView.loadUrl(url);
        } else {
            // Saved WebView state is restored whether or not the intent names a page, so a
            // recreated screen keeps the user's pages.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // With no page in the intent and no saved state, the start URL comes from a string
                // resource.
                webView.loadUrl(getString(R.string.Html102318_webview_content));
            }
        }

        // Loads the content banner into its placeholder. onDelayedAdLoad repeats this same call
        // later.
        AdBannerLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * One static checker serves every instance of this screen through isParentReachable.
     */
    private static final AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward list in the same bundle, so that onCreate can pass it
        // to restoreState when the screen is recreated.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, final @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Starts false, and is set true only when there are results, so an empty
                // grantResults array (an interrupted request) counts as a denial.
                boolean allGranted = false;

                // Request code 1 is answered here only while a geolocation prompt is pending.
                // Otherwise it is passed on to the superclass.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    if (grantResults.length > 0) {
                        allGranted = true;
                        for (int res : grantResults) {
                            if (res != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    }

                    // The last argument false tells the WebView not to remember the answer, so the
                    // page's next location request prompts again. Clearing both fields afterwards
                    // sends any later code-1 result to super.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    protected final void refreshMenu() {
        if (refreshItem != null) {
            // Swaps the refresh icon for an indeterminate progress view; onPageFinished puts the
            // icon back by setting the action view to null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up
        // to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so that the page callbacks can switch the spinner on and off after the menu exists.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            refreshMenu();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reload is skipped if the WebView is not yet set. The item is consumed either
                    // way.
                    webView.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Pauses WebView processing for this view by reflection, then stops the cookie syncing
        // that onResume restarts.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Mirrors onPause: the WebView resumes first, then cookie syncing starts again.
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
        // Repeats the banner load from onCreate when the base activity signals a delayed ad load.
        AdBannerLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Reflectively invoke a method on the web view
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                // getMethod finds only public methods with no arguments. A lookup or call failure
                // is swallowed, so the lifecycle step simply does nothing in that case.
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e1) {
                // Ignore
            } catch (IllegalAccessException e1) {
                // Ignore
            } catch (InvocationTargetException e1) {
            }
        }
    }

    private final class HtmlViewClient extends
            WebViewClient {
        /**
         * The most recently handled URL, starting as the empty string; the about:blank branch of
         * handleUrlScheme reloads it or handles its scheme again.
         */
        String lastUrl = "";

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading before refreshMenu so that a menu created during the load also shows
            // the spinner.
            loading = true;
            Html102318.this.refreshMenu();
        }

        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (Html102318.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Html102318.this.refreshItem, null);
            }
            // Flushes cookies once each page finishes, so that the session survives the app being
            // stopped.
            CookieSyncManager.getInstance().sync();
        }

        public void onLoadResource(WebView view, String url) {
        }

        public WebResourceResponse shouldInterceptRequest(WebView view,
                String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns whether the URL was consumed. A value of
         * <code>true</code> indicates that processing should be "consumed" by
         * the method, and a value of <code>false</code> indicates that
         * processing should continue.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is stored as lastUrl and consumed, so the WebView does not try
            // to load it.
            if (url == null || url.equals("")) {
                // Blank URL: record it and consume the event
                lastUrl = url;
                return true;
            } else {
                return handleUrlScheme(view, Uri.parse(url));
            }
        }

        /**
         * Returns whether the URL was consumed. A value of
         * <code>true</code> indicates that processing should be "consumed" by
         * the method, and a value of <code>false</code> indicates that
         * processing should continue.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later the WebView passes a request carrying a Uri. Both overloads end
            // in handleUrlScheme.
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Records the URI as lastUrl before trying to start it. Any exception shows the given
         * message unless messageId is 0, then returns false. The callers in this class consume the
         * URL whatever this returns.
         */
        private boolean launchIntent(String action, Uri data, int messageId) {
            lastUrl = data.toString();
            try {
                Intent i = new Intent(action, data);
                startActivity(i);
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        }

        /**
         * Like launchIntent, but the intent is built by IntentFactory from the scheme, and a
         * failure always shows the no-app message.
         */
        private boolean launchSchemeIntent(Uri data, String scheme) {
            lastUrl = data.toString();
            try {
                Intent i = IntentFactory.createIntent(data, scheme);
                startActivity(i);
            } catch (Exception e) {
                // No app to handle it
                Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * True means the URL is consumed and the WebView stays where it is; false lets the WebView
         * load it. The checks run in order: internal links, tel, sms, mailto, geo, market,
         * vnd.youtube, the external mode, the webkit asset URL, about:blank, and finally a normal
         * load.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // An internal link is consumed even when it fails to open, in which case a toast shows
            // its display form.
            if (UriSchemeChecker.isInternalLink(uri)) {
                // App-internal URI
                if (!IntentFactory.openInternalLink(Html102318.this, uri)) {
                    // Didn't work
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriSchemeChecker.toDisplayString(uri)), Toast.LENGTH_SHORT)
                            .show();
                }
                // Consume the event regardless of result
                lastUrl = uri.toString();
                return true;
            }

            // Handle phone calls
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                launchIntent(Intent.ACTION_DIAL, ExternalUriResolver.transform(UriSchemeChecker.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // Handle SMS
            if (!handleExternally) {
                // SMS links are handled here only when handleExternally is false; otherwise they
                // fall through to the external block below.
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    launchSchemeIntent(ExternalUriResolver.transform(uri, 5432), scheme);
                    return true;
                }
            }

            // Handle mailto
            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, ExternalUriResolver.transform(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;

            }

            // Handle geo
            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, ExternalUriResolver.transform(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Handle Market: link
            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, ExternalUriResolver.transform(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            // YouTube
            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, ExternalUriResolver.transform(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // Let the app handle it if the user configured the WebView to do
            // this
            if (handleExternally) {
                // External mode: every URL the WebView cannot load itself is resolved and handed
                // to another app.
                String origUrl = uri.toString();
                Uri finalUri = null;
                try {
                    // URIs the web view loads itself
                    if (UriSchemeChecker.isLoadableInWebView(uri)) {
                        lastUrl = origUrl;
                        return false;
                    }

                    // If resolveUri throws, finalUri stays null and the outer catch reports the
                    // original URI. An ActivityNotFoundException from openUrl is caught by the
                    // inner try and only shows a toast.
                    finalUri = ExternalUriResolver.resolveUri(uri);
                    url = finalUri.toString();

                    try {
                        // Try launching it
                        IntentFactory.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        // No app to handle it
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Consume the event regardless of result
                    lastUrl = url;
                    return true;
                } catch (Exception ex) {
                    // The toast text depends on how far handling got: a loadable URI shows its
                    // formatted display form, a resolved URI shows the resolved address, and
                    // otherwise the original URI is shown.
                    if (UriSchemeChecker.isLoadableInWebView(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriSchemeChecker.formatForDisplay(
                                                UriSchemeChecker.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = origUrl;
                    } else if (finalUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriSchemeChecker.toDisplayString(finalUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriSchemeChecker.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = origUrl;
                    }

                    return true;
                }
            }

            // This exact asset URL is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // Worst case, restore last loaded URL
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean lastWasSpecialScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    lastWasSpecialScheme = ("andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme));
                }

                if (lastWasSpecialScheme) {
                    // Re-handle the special scheme
                    handleUrlScheme(view, lastUri);
                } else {
                    // Normal URL
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Track last URL
            lastUrl = url;

            // Keep processing event
            return false;
        }

        public void onReceivedError(WebView view,
                int errorCode,
                String description,
                String failingUrl) {
        }
    }

    private final class HtmlChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for: an estimate of 5 MB raises the quota to 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation turned off, every origin is refused without remembering the answer.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both location permissions must already be granted before the origin is allowed
            // straight away.
            if (ContextCompat.checkSelfPermission(Html102318.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat
                    .checkSelfPermission(Html102318.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Save the callback and origin
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // Prompt user for permission
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html102318.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html102318.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // No rationale needed, request directly
                    ActivityCompat.requestPermissions(Html102318.this, locationPermissions, 1);
                } else {
                    // Show a rationale before requesting again
                    final String message = getString(R.string.location_permission_request);

                    // OK starts the system request, whose result arrives in
                    // onRequestPermissionsResult. Cancel refuses the pending origin at once.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request permission
                                    ActivityCompat.requestPermissions(Html102318.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog with back or an outside touch refuses the pending
                    // request in the same way as the Cancel button.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    // This dialog is shown only when the system says a rationale is due for either
                    // permission.
                    new android.support.v7.app.AlertDialog.Builder(Html102318.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                }
            }
        }
    }
}
