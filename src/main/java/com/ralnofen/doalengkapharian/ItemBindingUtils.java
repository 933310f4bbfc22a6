/*
 * The strategy the adapter calls for each row, with the row's binding and its title.
 */
package com.ralnofen.doalengkapharian;

import android.databinding.ViewDataBinding;

/**
 * Fills a dashboard row's views for its title.
 */
public interface ItemBindingUtils {
	void bind(ViewDataBinding binding, String title);
}
