/*
 * The adapter calls this with the clicked row's view and holder; the holder gives access to the
 * row's position.
 */
package com.ralnofen.doalengkapharian;

import android.view.View;

/**
 * Told when a dashboard row is clicked.
 */
public interface OnItemClickListener {
	void onItemClick(View view, ItemViewHolder holder);
}
