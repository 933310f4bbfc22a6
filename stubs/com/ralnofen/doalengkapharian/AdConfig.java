package com.ralnofen.doalengkapharian;

/**
 * Stand-in for the ad service's configuration (the service is not part of this project; the ad
 * layout stays empty): only the placements that the screens name.
 */
public final class AdConfig {
	private AdConfig() {
	}

	public enum AdPlacement {
		BANNER, CONTENT
	}
}
