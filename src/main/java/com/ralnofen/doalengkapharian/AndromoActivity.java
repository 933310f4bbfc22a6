/*
 * Base screen that wraps each subclass's layout under an app bar named by the theme, binds that
 * bar's Toolbar as the action bar, and handles Up and Share. onCreate first lets the subclass set
 * its layout through setContentView(), then rebuilds the content view, so a subclass's root is no
 * longer the direct child of android.R.id.content. The abstract hooks decide whether Up is shown
 * and handled. isShareActionEnabled gates both adding the Share item and handling it.
 */
package com.ralnofen.doalengkapharian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of every screen: puts the theme's app bar above the screen's content, makes its Toolbar the
 * action bar, shows Up when the screen's parent is reachable and offers the Share action.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Null when neither the inflated app bar nor the page has a view with id toolbar.
	 */
	protected Toolbar toolbar;

	/** Sets the screen's own layout; called from onCreate before the app bar is added. */
	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected boolean isHiddenActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isShareActionEnabled() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the rewrap below, which takes the first child of the content frame as
		// the page.
		setContentView();

		// The page moves into a column below the app bar that the theme names.
		final ViewGroup content = findViewById(android.R.id.content);
		// Only the first child moves, so setContentView() has to add a single root view.
		final View page = content.getChildAt(0);
		content.removeView(page);
		final LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		final TypedValue appBarLayout = new TypedValue();
		// Without the app_bar_layout attribute in the theme, no bar is inflated and the column
		// holds only the page.
		if (getTheme().resolveAttribute(R.attr.app_bar_layout, appBarLayout, true)) {
			// attachToRoot true adds the bar to the column now, so it sits above the page that is
			// added next.
			getLayoutInflater().inflate(appBarLayout.resourceId, column, true);
		}
		// A height of 0 with weight 1 makes the page fill whatever height the app bar leaves.
		column.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		content.addView(column, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Searched after the rewrap, so a toolbar inside the inflated app bar is found.
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			// getSupportActionBar is non-null right after setSupportActionBar; the Up arrow shows
			// only when the parent is reachable.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleResId) {
		// Null when the toolbar was missing or disabled, in which case the window title is set
		// instead.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(titleResId);
		} else {
			setTitle(titleResId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This entry point always allows the Share item; a subclass can call the overload with
		// false to leave it out.
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareAction) {
		// The caller's flag and isShareActionEnabled must both hold.
		if (addShareAction && isShareActionEnabled()) {
			menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share)
					.setIcon(R.drawable.ic_share_black_24dp)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled only when the parent is reachable, matching the arrow shown in onCreate,
		// and opens the screen that Dashboard_000.createIntent builds.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			startActivity(Dashboard_000.createIntent(this));
			return true;
		}
		if (item.getItemId() == R.id.share && isShareActionEnabled()) {
			final Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			// Shares the app's name as plain text through a chooser.
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
			startActivity(Intent.createChooser(share, getString(R.string.share)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called when the screen may load its ad banner. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the toolbar's swatch color and the color for icons on it; -1 means none, or use
	 * the theme.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
	}

	/** Tells whether a screen's parent can be reached, from the parent class names it lists. */
	public static class ParentChecker {
		/**
		 * True only when the activity's own class name appears in the array from
		 * getParentClassNamesArray; a null array gives false.
		 */
		public boolean isParentReachable(final AndromoActivity activity, final String style) {
			final String[] parents = activity.getParentClassNamesArray();
			if (parents != null) {
				for (String name : parents) {
					if (activity.getClass().getName().equals(name)) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
