/*
 * Shows a dashboard screen and turns taps on its items into launches of other activities. The
 * overridden getters return fixed settings for columns, spans, decoration, background, toolbar,
 * sharing and ads, and the static createIntent reopens this screen. Items are bound through
 * DashboardItemBinding. The adapter built in createAdapter gets this activity as its binding
 * provider and click listener. Each click reaches onItemClick, which looks up a class name by
 * position in the activity_000_classes string array and starts it through ActivityLauncher. When
 * transitionsEnabled is set, the item's root, image and title views first get transition names
 * built from the item id.
 */
package com.ralnofen.doalengkapharian;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnofen.doalengkapharian.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, OnItemClickListener {


	private static final boolean rootDashboard = true;

	/**
	 * Created on the first call to getItemBindingUtils. Because the field is static, every
	 * instance of this class shares it for the life of the process.
	 */
	private static DefaultItemBindingUtils itemBindingUtils;

	/**
	 * One static checker shared by all instances, consulted only when isRootDashboard returns
	 * false.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Dashboard_000_activity_title);
	}

	@Override
	public String[] getClassNamesArray(final Context context) {
		// Both class-name getters read the same activity_000_classes array. This one uses the
		// given context's resources, the other uses this activity's own.
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// rootDashboard is always true, so this always returns false and isParentReachable is never
		// called.
		return (!isRootDashboard() && parentChecker.isParentReachable(this, "material"));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}

	@Override
	protected ItemAdapter createAdapter() {
		// This activity implements both ItemBindingProvider and OnItemClickListener, so it is
		// passed for both of the first two arguments.
		return new ItemAdapter(this, this, "16:9");
	}

	@Override
	protected int getBackgroundImageDrawableId() {
		return 0;
	}

	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	@Override
	protected float getDecorationSize() {
		return 1;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return false;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 340;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 2;
	}

	@Override
	protected int getLayoutStyle() {
		return 2;
	}

	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	private boolean isFirstLoad = true;
	private boolean isFirstResume = true;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same string resource as getActivityTitleForAnalytics, so the toolbar title and
		// the analytics title always match.
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new DefaultItemBindingUtils();
		}

		return itemBindingUtils;
	}

	public Class<DashboardItemBinding> getItemBindingClass() {
		return DashboardItemBinding.class;
	}

	public DashboardItemBinding getBinding(final ViewDataBinding binding) throws ClassCastException {
		// Class.cast returns null for a null binding and throws ClassCastException for a binding
		// of any other generated type, as the throws clause declares.
		return DashboardItemBinding.class.cast(binding);
	}

	public static Intent createIntent(final Context context) {
		final Intent intent = new Intent(context, Dashboard_000.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, if this dashboard is already in the task, Android finishes
		// the activities above it and delivers the intent to that instance. No second copy is
		// stacked on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	public void onItemClick(final View view, final ItemViewHolder holder) {
		// Unpacks the holder into adapter position, stable item id and binding, so the overload
		// below works from plain values.
		onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}

	public void onItemClick(final View view, final int position, final long id, final ViewDataBinding binding) {
			final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
			final String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
			// The position indexes the class-name array directly, so the adapter's row order must
			// match the order of activity_000_classes. A position at or past its length does
			// nothing.
			if ((position < activityClassNames.length)) {
				if (transitionsEnabled) {
					final int themeResId = AttributeResolver.getThemeResId(this, activityClassNames[position]);
					// check if activity styles calls for image etc.
					final int appBarLayout = AttributeResolver.getAttributeResId(themeResId, R.attr.app_bar_layout);
					final boolean isCollapsing = ((R.layout.collapsing_app_bar_with_image == appBarLayout) || (R.layout.collapsing_app_bar_no_image == appBarLayout));
					final boolean hasNoImage = ((R.layout.collapsing_app_bar_no_image == appBarLayout) || (R.layout.standard_app_bar_no_image == appBarLayout));
					final DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
					if (itemBinding.itemRoot != null) {
						// Transition names carry the stable item id, so each row's names differ.
						// For example, id 7 gives item_root_7, item_image_7 and item_title_7.
						// Views absent from the item layout are skipped.
						ViewCompat.setTransitionName(itemBinding.itemRoot, 
					            ("item_root_" + id));
					}
					if (itemBinding.itemImage != null) {
						ViewCompat.setTransitionName(itemBinding.itemImage, 
				                ("item_image_" + id));
					}
					final ImageView imageView = itemBinding.itemImage;
					final View statusBarBackground = findViewById(android.R.id.statusBarBackground);
					final View navigationBarBackground = findViewById(android.R.id.navigationBarBackground);
					final List<Pair<View, String>> sharedElements = new ArrayList<>(8);
					if (imageView != null) {
			            final Drawable myImage = imageView.getDrawable();
						if ((myImage instanceof ColorDrawable) || hasNoImage) {
							sharedElements.add(Pair.<View, String>create(imageView, "app_bar_layout"));
						} else {
							sharedElements.add(Pair.<View, String>create(imageView, "activity_image"));
						}
					}
					final TextView titleView = itemBinding.itemTitle;
					if (titleView != null) {
			            ViewCompat.setTransitionName(titleView, 
			                    "item_title_" + id);
						if (isCollapsing) {
                            sharedElements.add(Pair.<View, String>create(titleView, "collapsing_toolbar"));
						} else {
                            sharedElements.add(Pair.<View, String>create(titleView, "toolbar"));
						}
					}
                    sharedElements.add(Pair.create(statusBarBackground, "android:status:background"));
                    sharedElements.add(Pair.create(navigationBarBackground, "android:navigation:background"));
                    sharedElements.add(Pair.<View, String>create(toolbar, "toolbar"));

                    final String activityClassName = activityClassNames[position];
                    sharedElements.toArray(new Pair[sharedElements.size()]);
                    ActivityLauncher.start(this, activityClassName);
				} else {
            		ActivityLauncher.start(this, activityClassNames[position]);
				}
				// Reset only after an activity was started. An out-of-range position returns
				// without touching these static fields.
				ClickState.active = false;
				ClickState.counter = 0;
			}
	}

    private void unbindDrawables(final View view) {
    	if (view != null) {
	        if (view.getBackground() != null) {
	            view.getBackground().setCallback(null);
	        }
	        if (view instanceof ViewGroup) {
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            ((ViewGroup) view).removeAllViews();
	        }
    	}
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

}
