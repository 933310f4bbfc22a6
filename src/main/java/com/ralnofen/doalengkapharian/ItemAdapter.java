/*
 * The adapter for the dashboard grid. It loads the titles from resources when attached, sizes each
 * new row to its column, wires the row to the click listener and leaves binding to the provider's
 * ItemBindingUtils. A click is passed on only while ClickState.active is false, and passing it on
 * sets active, so across all rows one launch runs at a time.
 */
package com.ralnofen.doalengkapharian;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnofen.doalengkapharian.databinding.DashboardItemBinding;

/**
 * One dashboard row per title in R.array.activity_000_titles; images keep the given aspect
 * ("width:height") at the column's width.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

	private final ItemBindingProvider bindingProvider;
	private final OnItemClickListener clickListener;
	private final String aspect;
	private String[] titles = new String[0];

	public ItemAdapter(ItemBindingProvider bindingProvider, OnItemClickListener clickListener, String aspect) {
		this.bindingProvider = bindingProvider;
		this.clickListener = clickListener;
		this.aspect = aspect;
		setHasStableIds(true);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// The titles load only on attach, so until then the item count is 0.
		titles = recyclerView.getResources().getStringArray(R.array.activity_000_titles);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
		final RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
		// Any other layout manager counts as one column.
		final int columns = (layoutManager instanceof GridLayoutManager) ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
		final String[] ratio = aspect.split(":");
		// The height is set only once the parent has been measured; rows made before then keep the
		// inflated height.
		if (parent.getWidth() > 0) {
			// The integer math runs left to right. For example, a width of 1080, 2 columns and an
			// aspect of 16:9 give 1080/2 = 540, times 9 = 4860, divided by 16 = 303 pixels. aspect
			// must be two integers around a colon, or parsing throws.
			binding.itemImage.getLayoutParams().height =
					parent.getWidth() / columns * Integer.parseInt(ratio[1]) / Integer.parseInt(ratio[0]);
		}
		final ItemViewHolder holder = new ItemViewHolder(binding);
		binding.getRoot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A click while a launch is active is ignored.
				if (ClickState.active) {
					return;
				}
				ClickState.active = true;
				// counter is incremented only for clicks that get past the active check.
				ClickState.counter++;
				clickListener.onItemClick(view, holder);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		bindingProvider.getItemBindingUtils().bind(holder.binding, titles[position]);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, which goes with the stable ids turned on in the constructor.
		return position;
	}

	@Override
	public int getItemCount() {
		return titles.length;
	}
}
