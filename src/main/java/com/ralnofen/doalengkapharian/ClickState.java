/*
 * Static state shared by all dashboard rows: active blocks further clicks, and counter counts the
 * clicks that were accepted.
 */
package com.ralnofen.doalengkapharian;

/**
 * Whether a row click is being handled, so that a second click meanwhile is ignored.
 */
public final class ClickState {
	public static boolean active = false;
	public static int counter = 0;

	private ClickState() {
	}
}
