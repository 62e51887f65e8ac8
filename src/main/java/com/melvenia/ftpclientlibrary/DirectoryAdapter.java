/*
 * Backs a directory listing view for a BrowserFragment, holding the full item list, a filtered
 * subset and the current selection as three separate lists. setItems replaces the contents and
 * clears the selection, and setFilter re-runs filterItems. While a filter is set, positions,
 * counts and name lookups refer to the filtered list, otherwise to the full list. Selection
 * methods such as select, toggle, selectAll and deselectAll call the fragment's onSelectionChange
 * and refresh the rows through notifyDataSetChanged. Row views are inflated once and reused, and
 * each row's item is stored as the icon's tag so the click handlers can find it.
 */
package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public final class DirectoryAdapter extends BaseAdapter {

	/**
	 * Full listing in the order passed to setItems; containsFile and the ordering comparator
	 * always use this list, even while a filter is set.
	 */
	private final ArrayList<DirectoryItem> items;
	/**
	 * Selected items in the order they were selected; they may include items the current filter
	 * hides.
	 */
	private final ArrayList<DirectoryItem> selectedItems;
	/**
	 * Only meaningful while filter is non-null; it stays empty when there is no filter.
	 */
	private final ArrayList<DirectoryItem> filteredItems;
	
	/**
	 * Orders items by their index in the full list, so getSelectedItemsOrdered follows listing
	 * order rather than selection order, e.g. picking index 5 and then index 2 yields [2, 5].
	 */
	private final Comparator<DirectoryItem> comparator = new Comparator<DirectoryItem>() {

        @Override
        public int compare(DirectoryItem lhs, DirectoryItem rhs) {
            int i1 = Utils.indexOf(items, lhs);
            int i2 = Utils.indexOf(items, rhs);
            return Utils.compare(i1, i2);
        }
    };
	
	private BrowserFragment fragment;
	private BrowserFilter filter;
	
	/**
	 * Set to true by setItems and never reset, not even by clear.
	 */
	private boolean initialized;

	public DirectoryAdapter(BrowserFragment fragment) {
		this.fragment = fragment;

		items = new ArrayList<>();
		selectedItems = new ArrayList<>();
		filteredItems = new ArrayList<>();
	}
	
	/**
	 * Keeps the filter and the initialized flag; only the three lists are emptied.
	 */
	public void clear() {
		items.clear();
		selectedItems.clear();
		filteredItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * Matches on name alone, so a folder and a file with the same name both count.
	 */
	public boolean containsFile(String name) {
		for(DirectoryItem item : items) {
			if(item.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Also compares type, so the name "a" as a folder does not match a file named "a".
	 */
	public boolean containsFile(String name, DirectoryItem.Type type) {
		for(DirectoryItem item : items) {
			if(item.getName().equals(name) && item.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The listeners take the item from the icon's tag, which updateItemView rewrites, so they stay
	 * correct after the view is recycled for another row.
	 */
	private View createItemView(ViewGroup parent) {
		View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.browser_item, parent,
			false);
			
		ImageView imageView = (ImageView)view.findViewById(R.id.image_view);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				fragment.notifyUserInteraction();
				ImageView imageView = (ImageView)view;
				DirectoryItem item = (DirectoryItem)imageView.getTag();
				toggle(item);
			}
		});

		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				DirectoryItem item = (DirectoryItem)v.getTag();
				fragment.onPreview(item);
				// Returning true consumes the long press, so it does not also count as a click.
				return true;
			}
		});
		
		return view;
	}
	
	public void deselectAll() {
		// Skips the callbacks when nothing is selected.
		if(selectedItems.size() > ((0))) {
			selectedItems.clear();
			notifyDataSetChanged();
			fragment.onSelectionChange();
		}
	}

	/**
	 * With a null filter the filtered list stays empty; that is harmless because the accessors
	 * fall back to items.
	 */
	private void filterItems() {
		filteredItems.clear();

        if (filter != null) {

            for (DirectoryItem item : items) {

                if (filter.matches(item)) {
                    filteredItems.add(item);
                }
            }
        }

		notifyDataSetChanged();
	}

	/**
	 * Builds the folder part, then the file part (including the formatted total size when
	 * sizeFiles is non-null), joined by ", ", then a selected suffix when memberFiles is set. For
	 * example, 1 folder, 0 files and memberFiles gives the singular folder text plus selected_sin,
	 * since 1 + 0 == 1. It returns an empty string when both counts are zero, and the suffix is
	 * then skipped.
	 */
	public String formatInfo(int numFolders, Long sizeFiles, int numFiles, boolean memberFiles) {
		StringBuilder sb = new StringBuilder();
		if(numFolders > ((0))) {
			sb.append(String.format(
				Utils.getString(R.string.dir_stat_d_s),
				numFolders,
				Utils.getString(numFolders == ((1)) ? R.string.folder_sin : R.string.folder_plu)));
		}
		if(numFiles > ((0))) {
			if(sb.length() > ((0))) {
				sb.append(", ");
			}
			if(sizeFiles != null) {
				sb.append(String.format(
					Utils.getString(R.string.dir_stat_s_d_s),
					Utils.formatSizeUser(sizeFiles),
					numFiles,
					Utils.getString(numFiles == ((1)) ? R.string.file_sin : R.string.file_plu)));
			} else {
				sb.append(String.format(
					Utils.getString(R.string.dir_stat_d_s),
					numFiles,
					Utils.getString(numFiles == ((1)) ? R.string.file_sin : R.string.file_plu)));
			}
		}
		if(memberFiles && sb.length() > ((0))) {
			sb.append(" ");
			sb.append(Utils.getString(
				numFolders + numFiles == ((1)) ? R.string.selected_sin : R.string.selected_plu));
		}
		
		return sb.toString();
	}

	public BrowserFilter getFilter() {
		return filter;
	}
	
	@Override
	public int getCount() {
		return filter != null ? filteredItems.size() : items.size();
	}
	
	public DirectoryItem[] getFilteredItems() {
		return filteredItems.toArray(new DirectoryItem[filteredItems.size()]);
	}
	
	@Override
	public DirectoryItem getItem(int pos) {
		// pos indexes whichever list is active; an out-of-range pos throws from ArrayList.get.
		return filter != null ? filteredItems.get(pos) : items.get(pos);
	}

	@Nullable
	public DirectoryItem getItem(String name) {
		for(DirectoryItem item : getItems()) {
			if(item.getName().equals(name)) {
				return item;
			}
		}

		return null;
	}

	@Nullable
	public Integer getItemPosition(String name) {
		DirectoryItem[] items = getItems();

		for(int n = 0 ; n < items.length ; n++) {
			if(items[n].getName().equals(name)) {
				return n;
			}
		}

		return null;
	}

	@Nullable
	public Integer getItemPosition(DirectoryItem item) {
		DirectoryItem[] items = getItems();

		for(int n = 0 ; n < items.length ; n++) {
			if(items[n] == item) {
				return n;
			}
		}

		return null;
	}
	
	public DirectoryItem[] getItems() {
		return filter != null ? getFilteredItems() : getUnfilteredItems();
	}
	
	@Override
	public long getItemId(int pos) {
		// Ids are just positions, so they change whenever the list or the filter changes.
		return pos;
	}
	
	public DirectoryItem[] getUnfilteredItems() {
		return items.toArray(new DirectoryItem[items.size()]);
	}
	
	public DirectoryItem[] getSelectedItems() {
		return selectedItems.toArray(new DirectoryItem[selectedItems.size()]);
	}

	public DirectoryItem[] getSelectedItemsOrdered() {
		DirectoryItem[] selectedItems = getSelectedItems();
		// getSelectedItems returns a new array, so sorting it leaves selectedItems in selection
		// order.
		Arrays.sort(selectedItems, comparator);
		return selectedItems;
	}

	public int getSelectionCount() {
		return selectedItems.size();
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		
		// Is view null?
		if(view == null) {
			
			// Attempt to create view
			view = createItemView(parent);
		}
		
		// Update/set view
		updateItemView(view, getItem(pos));
		
		return view;
	}

	public boolean hasSelection() {
		return selectedItems.size() > ((0));
	}

	public boolean isInitialized() {
		return initialized;
	}
	
	public boolean isItemSelected(DirectoryItem item) {
		return selectedItems.contains(item);
	}

	public boolean onlyFilesSelected() {
		// Returns false for an empty selection; file links count as files.
		if(selectedItems.size() != ((0))) {
			for (DirectoryItem item : selectedItems) {
				if (!item.isFile()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public void select(int pos) {
		DirectoryItem item = getItem(pos);
		// This only guards against a null entry; a bad position has already thrown in getItem.
		if(item != null) {
			select(item);
		}
	}
	
	public void select(DirectoryItem item) {
		// Prevents duplicates, and no callbacks fire when the item is already selected.
		if(selectedItems.contains(item) == false) {
			selectedItems.add(item);
			fragment.onSelectionChange();
			notifyDataSetChanged();
		}
	}
	
	public void selectAll() {

		// Selects only what is visible; items hidden by the filter are dropped from the selection.
		ArrayList<DirectoryItem> items = filter != null ? filteredItems : this.items;

		// An empty visible list leaves the existing selection untouched.
		if(items.size() > ((0))) {
			selectedItems.clear();
			selectedItems.addAll(items);
			fragment.onSelectionChange();
			notifyDataSetChanged();
		}
	}
	
	public void selectRange(DirectoryItem item) {
		// Utils.selectRange works on the visible list, so the range follows on-screen order.
		Utils.selectRange(filter != null ? filteredItems : items, selectedItems, item);
		fragment.onSelectionChange();
		notifyDataSetChanged();
	}
	
	public void setFilter(BrowserFilter filter) {
		// Passing null removes filtering.
		this.filter = filter;
		filterItems();
	}
	
	public void setItems(DirectoryItem[] items) {
		// The filter is kept and reapplied to the new items by filterItems.
		initialized = ((true));
		filteredItems.clear();
		selectedItems.clear();
		this.items.clear();
		Collections.addAll(this.items, items);
		filterItems();
	}
	
	/**
	 * With exists false the given objects are adopted as they are. With true each one is matched
	 * by name and type against the current visible items, so entries from an earlier listing map
	 * onto the current instances and ones no longer present are dropped.
	 */
	public void setSelectedItems(DirectoryItem[] items, boolean exists) {
		selectedItems.clear();
		if(!exists) {
			selectedItems.addAll(Arrays.asList(items));
		} else {
			DirectoryItem[] allItems = getItems();
			for(DirectoryItem selectedItem : items) {
				for(DirectoryItem item : allItems) {
					if(item.getName().equals(selectedItem.getName()) && item.getType().equals(selectedItem.getType())) {
						selectedItems.add(item);
					}
				}
			}
		}
		fragment.onSelectionChange();
		notifyDataSetChanged();
	}
	
	public void toggle(DirectoryItem item) {
		if(selectedItems.contains(item)) {
			selectedItems.remove(item);
		} else {
			selectedItems.add(item);
		}
		fragment.onSelectionChange();
		notifyDataSetChanged();
	}
	
	private void updateItemView(View view, DirectoryItem item) {
		ImageView imageView = (ImageView)view.findViewById(R.id.image_view);
		imageView.setImageDrawable(Utils.getDirectoryItemDrawable(fragment.getActivity(), item));

		TextView textView = (TextView)view.findViewById(R.id.name_text_view);
		textView.setSingleLine(App.instance().getSettingsManager().getTruncateLongPaths());
		textView.setText(item.getName());

		String info = Utils.formatDirectoryItemInfo(item);
		TextView textView2 = (TextView)view.findViewById(R.id.info_text_view);
		textView2.setText(info);

		imageView.setTag(item);

		// The activated state is what marks a row as selected; it must be recomputed here because
		// views are reused.
		view.setActivated(selectedItems.contains(item));
	}
}
