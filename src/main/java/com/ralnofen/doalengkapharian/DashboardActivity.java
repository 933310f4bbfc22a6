/*
 * A base screen that puts a RecyclerView in a grid and fills it from the subclass's adapter. The
 * number of columns comes from the screen width and the subclass's layout settings. Subclasses
 * supply the adapter, the class names of the screens the rows open, and the layout and decoration
 * values. onCreate looks up R.id.recycler right after super.onCreate, so the layout holding it
 * must already be set by then.
 */
package com.ralnofen.doalengkapharian;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A screen whose rows, laid out in a grid, open the activities that getClassNamesArray lists.
 */
public abstract class DashboardActivity extends AndromoActivity {

	protected boolean transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	protected RecyclerView recyclerView;

	protected abstract ItemAdapter createAdapter();

	public abstract String[] getClassNamesArray(Context context);

	protected abstract boolean isRootDashboard();

	protected abstract int getBackgroundImageDrawableId();

	protected abstract boolean getBackgroundImageEnabled();

	protected abstract float getDecorationSize();

	protected abstract int getDecorationType();

	protected abstract int getLayoutColumns();

	protected abstract boolean getLayoutMatchNaturalSpanSize();

	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract float getLayoutMinSpanSize();

	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutStyle();

	protected abstract boolean getShowAdsOnDashboard();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recyclerView = findViewById(R.id.recycler);
		// The column count is worked out once here, from the configuration in force when the
		// screen is created.
		recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
		recyclerView.setAdapter(createAdapter());
	}

	/** As many columns of at least the minimum span size (dp) as fit, within the layout's bounds. */
	private int getSpanCount() {
		final Configuration config = getResources().getConfiguration();
		// Landscape and portrait each have their own upper limit on the number of columns.
		final int maxSpans = (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		// Worked example: a screen 360 dp wide with a minimum span size of 120 fits 3 columns. A
		// portrait maximum of 2 caps that at 2, and the minimum span count raises the result only
		// if it is larger. The cast truncates, so a 350 dp screen fits 2.
		final int fitting = (int) (config.screenWidthDp / getLayoutMinSpanSize());
		return Math.max(getLayoutMinSpans(), Math.min(maxSpans, fitting));
	}
}
