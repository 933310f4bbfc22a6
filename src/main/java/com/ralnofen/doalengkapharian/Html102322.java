/*
 * Shows HTML pages bundled in the app's assets in a WebView and routes every link a page tries to
 * follow. onCreate configures the WebView and installs PageWebViewClient and
 * GeolocationChromeClient. It then loads one of three things: the asset page named by the
 * launching intent, the saved history, or a default URL from resources. PageWebViewClient decides
 * per link whether the WebView loads it or another app is launched, remembers the last routed URL
 * in lastUrl, and flips the loading flag that the refresh menu item reflects.
 * GeolocationChromeClient parks a geolocation callback in pendingGeoCallback and pendingGeoOrigin
 * while runtime permissions are requested with code 1, and onRequestPermissionsResult completes
 * and clears it.
 */
package com.ralnofen.doalengkapharian;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html102322 extends AndromoActivity {
    int pageId = -1;
    WebView webView;
    private int pendingState = -1;
    /**
     * When true, handleUrl sends links the WebView cannot load to ExternalUriResolver.resolveUri
     * and an outside app, and sms links skip their dedicated branch; when false, those links fall
     * through to the about:blank and default handling.
     */
    private boolean externalSchemesEnabled = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * menu built during a load still shows the progress spinner.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and
     * onGeolocationPermissionsShowPrompt, which denies every prompt while this is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Null until the options menu is inflated; page callbacks can fire before that, so every use
     * checks for null.
     */
    MenuItem refreshItem;
    /**
     * Set together with pendingGeoOrigin when a permission request is in flight, and cleared
     * together once its result is delivered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Requested together with request code 1, the code onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isParentReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html102322_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks the page id as unresolved, so it is looked up only on the first onCreate of this
        // instance.
        if(pageId == -1) pageId = AdPageIdResolver.resolve(this);
        setToolbarTitle(R.string.Html102322_activity_title);
        // Creates the CookieSyncManager singleton that onPause, onResume and onPageFinished later
        // fetch with getInstance, so it must exist before those run.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeolocationChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Points WebView databases at this app's own databases directory, built from the package
        // name.
        webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webSettings.setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are only set on Lollipop and later, where
        // these calls exist.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        //noinspection deprecation
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1){
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden in every
        // case.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are offered to any app that views the URL with its MIME type; if none exists,
        // IntentFactory.openUrl gets the URL instead.
        webView.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try{
                    startActivity(i);
                }
                catch(ActivityNotFoundException e){
                    IntentFactory.openUrl(webView.getContext(), url);
                }
            }
        });
        // getStringExtra returns null when the extra is absent, which the check below treats like
        // an empty page.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.ralnofen.doalengkapharian.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("") && savedInstanceState == null) {
            page = "file:///android_asset/Html102322" + page;
            webView.loadUrl(page);
        }
        else {
            // Saved history is restored even when an explicit page was requested, so a recreated
            // screen keeps the user's pages.
            if(savedInstanceState != null) webView.restoreState(savedInstanceState);
            else webView.loadUrl(getString(R.string.Html102322_webview_content));
        }
        // Loads the content banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdBannerLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward list in the bundle, so restoreState in onCreate can
        // rebuild it after recreation.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only a code-1 result with a parked callback belongs to the geolocation flow; anything
        // else goes to the superclass unchanged.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array, which Android delivers when the request is cancelled,
        // counts as a denial.
        boolean allPermissionsGranted = false;
        if (grantResults.length > 0) {
            allPermissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }

        // The final false tells the WebView not to remember the decision, so the origin is asked
        // again next time.
        pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
        // Clearing both fields keeps a later code-1 result from being delivered to a callback that
        // has already been answered.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    protected final void showRefreshIndicator() {
        if (refreshItem == null) return;
        // Swaps the refresh icon for an indeterminate progress view; onPageFinished restores the
        // icon by setting the action view back to null.
        MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's own history first, and only leaves the screen once
		// there is no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Catches up with a page load that started before the menu existed.
        if (loading) showRefreshIndicator();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection; if the method is missing, the call is silently
        // skipped.
        invokeWebViewMethod("onPause");
        // Cookie syncing is stopped here and restarted in onResume, so it only runs while the
        // screen is in the foreground.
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

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; lookup, access or
     * invocation failures are all swallowed, so callers never see an exception.
     */
    private void invokeWebViewMethod(String methodName) {
        if(this.webView == null) return;
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(this.webView);
        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }
    }

    /**
     * Decides for every navigation whether the WebView loads it (false) or the activity handles it
     * (true), and tracks the last routed URL for the about:blank retry.
     */
    private final class PageWebViewClient extends WebViewClient {
    	
    	/**
    	 * Last URL routed by handleUrl or a launch helper; the about:blank branch reloads or
    	 * re-dispatches it.
    	 */
    	String lastUrl = "";
    	
    	@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            showRefreshIndicator();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        /**
         * On Android N and later the WebView calls this overload, and older versions call the
         * String one; both end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI as lastUrl before trying, and catches any exception from the launch. On
         * failure it shows the given message unless the id is 0, and returns false; handleUrl
         * ignores the result and still consumes the link.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackMessageId != 0)
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Works like launchIntentWithFallback, but IntentFactory builds the intent from the
         * scheme, and every failure shows the generic no-app message.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentFactory.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks run in a fixed order: internal links, tel, sms/smsto, mailto, geo, market and
         * vnd.youtube come first. Then the externalSchemesEnabled branch, the asset webkit URL,
         * about:blank and finally the default. The first match wins.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Internal links are always consumed here, even when opening them fails and only a
            // toast is shown.
            if (UriSchemeChecker.isInternalLink(uri)) {
                if (!IntentFactory.openInternalLink(Html102322.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                launchIntentWithFallback(Intent.ACTION_DIAL, ExternalUriResolver.transform(UriSchemeChecker.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // With externalSchemesEnabled true, sms links skip this branch and go through
                // ExternalUriResolver.resolveUri below.
                launchSchemeIntent(ExternalUriResolver.transform(uri, 5432), scheme);
                return true;
            }
            // mailto, geo, market and vnd.youtube each go to an ACTION_VIEW intent with their own
            // failure message, and are consumed whether or not an app was found.
            if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, ExternalUriResolver.transform(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, ExternalUriResolver.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, ExternalUriResolver.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, ExternalUriResolver.transform(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            if (externalSchemesEnabled) {
                String newUrl = null;
                Uri resolvedUri = null;
                try {
                    // URIs the WebView can load stay inside it, even in external mode.
                    if (UriSchemeChecker.isLoadableInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // A missing handler app only produces a toast. Any other exception jumps to
                    // the outer catch, which reports the original URI if it is WebView-loadable,
                    // else the resolved one if resolution got that far, else the original.
                    resolvedUri = ExternalUriResolver.resolveUri(uri);
                    newUrl = resolvedUri.toString();
                    try {
                        IntentFactory.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                } catch (Exception e) {
                    if (UriSchemeChecker.isLoadableInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.formatForDisplay(UriSchemeChecker.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (resolvedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.toDisplayString(resolvedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
                return true;
            } else if (("file:///android_asset/webkit/").equals(url))
                return false;
            else if ("about:blank".equalsIgnoreCase(url)) {
                Uri undeliveredUri = Uri.parse(lastUrl);
                boolean launchProtocol = false;
                if (undeliveredUri != null) {
                    String undeliveredScheme = undeliveredUri.getScheme();
                    if ("andromo".equals(undeliveredScheme) || "tel".equals(undeliveredScheme) ||
                            "mailto".equals(undeliveredScheme) || "geo".equals(undeliveredScheme) ||
                            "market".equals(undeliveredScheme) || "vnd.youtube".equals(undeliveredScheme) ||
                            "sms".equals(undeliveredScheme) || "smsto".equals(undeliveredScheme))
                        launchProtocol = true;
                }
                if (launchProtocol)
                    handleUrl(view, undeliveredUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            } else {
                // Any other URL is recorded and loaded normally by the WebView.
                lastUrl = url;
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            // Removes the progress view shown by showRefreshIndicator, bringing back the plain
            // refresh icon.
            if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);
            // Pushes cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    /**
     * Grows web database quotas on demand and runs the runtime location-permission flow for page
     * geolocation requests.
     */
    private final class GeolocationChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a database estimated at 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off, every prompt is denied without asking the user.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Grant immediately if both location permissions are already held.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html102322.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html102322.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Store pending call-back so we can deliver it after permission result.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // If Android says a rationale is needed for either permission, a dialog explains
            // first, and the system request is only made after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html102322.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html102322.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Rationale needed: show a dialog and request the permissions only if the user agrees.
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener geoListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html102322.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel answers the page with a denial at once, without any
                                // system permission request.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog by back or an outside tap is treated the same as
                        // Cancel.
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(Html102322.this);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, geoListener)
                        .setNegativeButton(android.R.string.cancel, geoListener)
                        .setOnCancelListener(cancelListener);
                builder.create().show();
                return;
            }
            // No rationale needed: request permission directly (the result comes to onRequestPermissionsResult).
            ActivityCompat.requestPermissions(Html102322.this, locationPermissions, 1);
        }
    }
}
