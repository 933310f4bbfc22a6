/*
 * Static checks that the HTML screens use to route a tapped URI and to show it in a message.
 */
package com.ralnofen.doalengkapharian;

import android.net.Uri;

/**
 * Tells the HTML screens what kind of link a URI is, and how to show it in a message.
 */
public final class UriSchemeChecker {
	private UriSchemeChecker() {
	}

	/** A link to another screen of this app has the scheme "andromo". */
	public static boolean isInternalLink(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/** A web URL, which the WebView loads itself. */
	public static boolean isLoadableInWebView(Uri uri) {
		return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
	}

	/** The dial URI for a tel link's number. */
	public static Uri toDialUri(Uri uri) {
		// The scheme-specific part of "tel:5550100" is "5550100". fromParts encodes it again under
		// the tel scheme.
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	public static String toDisplayString(Uri uri) {
		// Percent-escapes are decoded for reading, so "a%20b" is shown as "a b".
		return Uri.decode(uri.toString());
	}

	public static String formatForDisplay(String text) {
		return text.trim();
	}
}
