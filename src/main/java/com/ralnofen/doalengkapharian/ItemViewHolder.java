/*
 * A row holder that keeps the data binding so the adapter can rebind the row's views by position.
 * The binding's root view becomes the holder's itemView.
 */
package com.ralnofen.doalengkapharian;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds a dashboard row and the binding of its views.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

	public final ViewDataBinding binding;

	public ItemViewHolder(ViewDataBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
	}
}
