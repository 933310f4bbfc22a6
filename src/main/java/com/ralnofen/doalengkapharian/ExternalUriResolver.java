/*
 * Both methods hand back the URI they are given, unchanged, whatever code is passed.
 */
package com.ralnofen.doalengkapharian;

import android.net.Uri;

/**
 * Passes link URIs on to other apps. The int codes of transform stand for hidden strings that are
 * not decoded, so the URI is returned as given.
 */
public final class ExternalUriResolver {
	private ExternalUriResolver() {
	}

	public static Uri transform(Uri uri, int code) {
		return uri;
	}

	public static Uri resolveUri(Uri uri) {
		return uri;
	}
}
