/*
 * Lets the adapter get the row binder without knowing its concrete type.
 */
package com.ralnofen.doalengkapharian;

/**
 * Supplies the helper that fills a dashboard row's views.
 */
public interface ItemBindingProvider {
	ItemBindingUtils getItemBindingUtils();
}
