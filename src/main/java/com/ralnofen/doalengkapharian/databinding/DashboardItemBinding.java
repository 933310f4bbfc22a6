/*
 * Binds the dashboard row layout by hand. inflate creates the views, and the constructor looks up
 * the image and title once, so callers read the final fields. The layout has no variables or
 * observables, so every binding hook is empty or answers false.
 */
package com.ralnofen.doalengkapharian.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnofen.doalengkapharian.R;

/**
 * Binding of the dashboard row layout (R.layout.dashboard_item); it has no variables.
 */
public class DashboardItemBinding extends ViewDataBinding {

	public final View itemRoot;
	public final ImageView itemImage;
	public final TextView itemTitle;

	private DashboardItemBinding(View root) {
		// There is no binding component and there are zero observed local fields, which matches
		// onFieldChange never being called with real work.
		super((Object) null, root, 0);
		itemRoot = root;
		itemImage = root.findViewById(R.id.item_image);
		itemTitle = root.findViewById(R.id.item_title);
	}

	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// attachToParent is passed straight to the inflater. When it is true, the returned root is
		// the parent rather than the row itself.
		return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}

	@Override
	public boolean setVariable(int variableId, Object value) {
		// Returning false reports that no variable id is accepted.
		return false;
	}

	@Override
	protected void executeBindings() {
	}

	@Override
	public void invalidateAll() {
	}

	@Override
	public boolean hasPendingBindings() {
		return false;
	}
}
