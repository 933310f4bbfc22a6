/*
 * Static helpers that turn a link into an Intent and start it. External URLs are viewed in another
 * app. Internal links start one of the app's own screens, listed in R.array.activity_000_classes,
 * with the page passed as an extra.
 */
package com.ralnofen.doalengkapharian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that the HTML screens hand their links to.
 */
public final class IntentFactory {
	/** Extra naming the page that an HTML screen loads under its asset folder. */
	private static final String NAVIGATION_PAGE = "com.ralnofen.doalengkapharian.NAVIGATION_PAGE";

	private IntentFactory() {
	}

	/** Opens the URL in an app that views it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Starts the screen that an internal link names (andromo://Html102318/page.html#anchor), with
	 * the rest of the link (path, query and fragment, as written) as the navigation page.
	 * Returns false when no such screen is listed.
	 */
	public static boolean openInternalLink(Activity activity, Uri uri) {
		final String screen = uri.getHost();
		for (String className : activity.getResources().getStringArray(R.array.activity_000_classes)) {
			// Compares the simple class name, the part after the last dot, with the link's host;
			// the first listed match wins.
			if (className.substring(className.lastIndexOf('.') + 1).equals(screen)) {
				activity.startActivity(new Intent().setClassName(activity, className)
						.putExtra(NAVIGATION_PAGE, uri.buildUpon().scheme(null).encodedAuthority(null).build().toString()));
				return true;
			}
		}
		return false;
	}

	/** An smsto link goes to a messaging app to send to, any other link is viewed. */
	public static Intent createIntent(Uri uri, String scheme) {
		// The scheme is passed in separately rather than read from the URI; a null scheme gives
		// ACTION_VIEW.
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
