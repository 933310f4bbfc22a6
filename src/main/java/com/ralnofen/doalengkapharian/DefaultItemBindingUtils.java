/*
 * The default row binder casts the generic binding to the dashboard row binding, sets the title
 * text and fills the image with the placeholder color.
 */
package com.ralnofen.doalengkapharian;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;

import com.ralnofen.doalengkapharian.databinding.DashboardItemBinding;

/**
 * Shows the row's title, with a plain color as its image.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {
	@Override
	public void bind(ViewDataBinding binding, String title) {
		// The cast throws ClassCastException for any binding that was not inflated from the
		// dashboard row layout.
		final DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
		itemBinding.itemTitle.setText(title);
		itemBinding.itemImage.setImageDrawable(new ColorDrawable(
				ContextCompat.getColor(itemBinding.getRoot().getContext(), R.color.item_placeholder)));
	}
}
