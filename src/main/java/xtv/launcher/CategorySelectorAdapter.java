/*
 * Supplies the buttons of the category selector, one per entry returned by
 * CategoryInfoManager.getCategories(). Each button shows its category's icon and carries the
 * category as its tag. Clicking a button first reports the category to the callback and then
 * restyles the buttons. knownButtons holds the latest button seen for each category, so
 * updateSelectionView can dim the selected one and reset the rest.
 */
package xtv.launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.Map;

import xtv.launcher.content.CategoryInfo;
import xtv.launcher.content.CategoryInfoManager;
import xtv.launcher.content.CategoryInfoManager.Category;

import xtvapps.core.Callback;
import xtvapps.launcher.R;

public class CategorySelectorAdapter extends BaseAdapter {
	private static final String LOGTAG = CategorySelectorAdapter.class.getSimpleName();
	private Context context;
	/**
	 * Keyed by category, so a recycled row overwrites its category's previous entry instead of
	 * adding a second button.
	 */
	private Map<Category, ImageButton> knownButtons = new HashMap<Category, ImageButton>(); 
	
	/**
	 * Called with the chosen category on every button click.
	 */
	private Callback<CategoryInfoManager.Category> callback;

	public CategorySelectorAdapter(Context context, Callback<CategoryInfoManager.Category> onSelectionCallback) {
		this.context = context;
		this.callback = onSelectionCallback;
	}

	@Override
	public int getCount() {
		return CategoryInfoManager.getCategories().size();
	}

	@Override
	public Object getItem(int position) {
		return CategoryInfoManager.getCategories().get(position);
	}

	@Override
	public long getItemId(int position) {
		final CategoryInfo categoryInfo = (CategoryInfo) getItem(position);
		// The enum ordinal serves as a stable id, since each category appears once in the list.
		return categoryInfo.getCategory().ordinal();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View knownView, ViewGroup parent) {
		View view = knownView;

		if (view == null) {
			LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent because the AdapterView attaches the row itself.
			view = layoutInflator.inflate(R.layout.selectoritem, null);
		}

		final CategoryInfo categoryInfo = (CategoryInfo) getItem(position);

		ImageButton selectorButton = (ImageButton) view.findViewById(R.id.selector_cell_icon);
		selectorButton.setImageResource(categoryInfo.getIconResourceId());
		// The tag lets updateSelectionView find which button belongs to the selected category.
		selectorButton.setTag(categoryInfo.getCategory());
		selectorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Category category = categoryInfo.getCategory();
				callback.onResult(category);
				// Restyling comes after the callback, so the callback runs before any button
				// changes its look.
				updateSelectionView(category);
			}
		});
		
		Log.d(LOGTAG, "Add button " + selectorButton + " for category " + categoryInfo.getCategory().name());
		knownButtons.put(categoryInfo.getCategory(), selectorButton);

		

		return view;
	}
	
	private void updateSelectionView(Category category) {
		int i=0;
		for(ImageButton button : knownButtons.values()) {
			// Comparing with == works because the tags are Category enum constants.
			boolean isSelected = button.getTag() == category;
			// The selected button is drawn slightly transparent (0.9) and every other known button
			// fully opaque.
			button.setAlpha(isSelected? 0.9f : 1.0f);
			Log.d(LOGTAG, "set alpha " + i + " with tag " + button.getTag() + " for cat " + category.name() + " = " + isSelected + " " + button);
		}
	}
}
