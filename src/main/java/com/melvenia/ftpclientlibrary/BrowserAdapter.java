/*
 * Backs a list view of FtpEntry items using three lists: every loaded entry, the subset accepted
 * by the current SearchFilter2, and the user's selection. With a filter set, positions, counts and
 * "displayed" queries read the filtered list; with none they read the full list. Loading replaces
 * the full list, drops the selection and reapplies the filter. Selection changes call
 * host.refreshAll and notifyDataSetChanged so the host and the rows both show the new state. Each
 * row is inflated once per recycled view and rebound on every getView, and the icon's tag carries
 * the entry to the click handlers.
 */
package com.melvenia.ftpclientlibrary;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class BrowserAdapter extends BaseAdapter
{
    private final ArrayList<FtpEntry> allItems;
    /**
     * Selection is kept by contains/remove, i.e. FtpEntry equality. setFilter does not clear it,
     * so an entry can stay selected while filtered out of view.
     */
    private final ArrayList<FtpEntry> selectedItems;
    private final ArrayList<FtpEntry> visibleItems;

    private final BrowserFragment host;
    private SearchFilter2 browser;
    /**
     * Set by the first setItems call; clear does not reset it.
     */
    private boolean loaded;

    BrowserAdapter(BrowserFragment host)
    {
        this.host = host;
        allItems = new ArrayList<>();
        selectedItems = new ArrayList<>();
        visibleItems = new ArrayList<>();
    }

    /**
     * Listeners are attached once per inflated row and read the entry from the icon's tag at click
     * time, so a recycled row acts on whatever bindView stored last. A tap toggles the selection;
     * a long press asks the host to preview the entry and consumes the event.
     */
    private View createView(ViewGroup parent)
    {
        final LayoutInflater inflater = host.getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.browser_item, parent, false);

        final ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                host.onUserInteraction();
                final FtpEntry item = (FtpEntry) ((ImageView) view).getTag();
                toggleSelection(item);
            }
        });

        imageView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                host.previewFile((FtpEntry) view.getTag());
                return true;
            }
        });

        return view;
    }

    private void bindView(View itemView, FtpEntry item)
    {
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.image_view);
        imageView.setImageDrawable(FileUtils.getFileIcon(host.getActivity(), item));

        final TextView nameTextView = (TextView) itemView.findViewById(R.id.name_text_view);
        nameTextView.setSingleLine(ClientApplication.getInstance().getSettings().isTruncateLongPaths());
        nameTextView.setText(item.getName());

        final String info = FileUtils.describeFileInfo(item);

        final TextView infoTextView = (TextView) itemView.findViewById(R.id.info_text_view);
        infoTextView.setText(info);

        imageView.setTag(item);

        // Selected rows are shown through the activated state, which row backgrounds can style.
        itemView.setActivated(selectedItems.contains(item));
    }

    private void clearSelection()
    {
        // Notifies the host only; callers that need the list redrawn call notifyDataSetChanged
        // afterwards.
        if (selectedItems.size() > 0)
        {
            selectedItems.clear();
            host.refreshAll();
        }
    }

    private void applyFilter()
    {
        // With no filter, visibleItems stays empty, because getItemAt and getCount then read
        // allItems directly.
        visibleItems.clear();
        if (browser != null)
        {
            for (final FtpEntry item : allItems)
            {
                if (browser.accept(item))
                {
                    visibleItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    private FtpEntry[] toVisibleArray()
    {
        return visibleItems.toArray(new FtpEntry[visibleItems.size()]);
    }

    public FtpEntry getItemAt(int position)
    {
        return (browser == null) ? allItems.get(position) : visibleItems.get(position);
    }

    /**
     * Matches by identity (==), unlike the name lookups, so only the same instance in the
     * displayed list counts. Returns null when the entry is absent.
     */
    Integer indexOf(FtpEntry item)
    {
        Integer result = null;
        int i = 0;
        for (FtpEntry entry : getDisplayedItems())
        {
            if (entry == item)
            {
                result = i;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Joins a folder part and a file part with ", ", skipping any part whose count is zero; both
     * counts zero gives "". For example, 2 folders and 0 files yields only the folder text with no
     * separator. With files present and fileSize null, the size is omitted and the same
     * two-argument template as for folders is used.
     */
    String buildStatsText(int directoryCount, Long fileSize, int fileCount)
    {
        final StringBuilder buffer = new StringBuilder();

        if (directoryCount > 0)
        {
            final String template = FileUtils.getResString(R.string.dir_stat_d_s);
            final String text = FileUtils.getQuantityString2(R.plurals.folders, directoryCount);
            buffer.append(String.format(template, directoryCount, text));
        }

        if (fileCount > 0)
        {
            if (buffer.length() > 0)
            {
                buffer.append(", ");
            }

            if (fileSize != null)
            {
                final String template = FileUtils.getResString(R.string.dir_stat_s_d_s);
                final String sizeText = FileUtils.formatSizeAuto(fileSize);
                final String text = FileUtils.getQuantityString2(R.plurals.files, fileCount);
                buffer.append(String.format(template, sizeText, fileCount, text));
            }
            else
            {
                final String template = FileUtils.getResString(R.string.dir_stat_d_s);
                final String text = FileUtils.getQuantityString2(R.plurals.files, fileCount);
                buffer.append(String.format(template, fileCount, text));
            }
        }

        return buffer.toString();
    }

    public void clear()
    {
        // Leaves the loaded flag as it is, so the adapter still reports loaded after a clear.
        allItems.clear();
        clearSelection();
        visibleItems.clear();
        notifyDataSetChanged();
    }

    public void setFilter(SearchFilter2 browser)
    {
        this.browser = browser;
        applyFilter();
    }

    /**
     * Marks the adapter loaded and drops the selection, since it referred to the old entries. It
     * then copies the new array and rebuilds the visible list for the current filter.
     */
    public void setItems(FtpEntry[] items)
    {
        loaded = true;
        visibleItems.clear();
        clearSelection();
        allItems.clear();
        Collections.addAll(allItems, items);
        applyFilter();
    }

    /**
     * With byName, entries are matched case-insensitively by name and by equal type, against the
     * displayed items only, so saved entries hidden by the filter are not reselected. Otherwise
     * the given entries are taken as they are, without checking that they are loaded.
     */
    void restoreSelection(FtpEntry[] entries, boolean byName)
    {
        selectedItems.clear();
        if (byName)
        {
            final FtpEntry[] items = getDisplayedItems();
            for (FtpEntry entry1 : entries)
            {
                for (FtpEntry entry2 : items)
                {
                    if (entry2.getName().equalsIgnoreCase(entry1.getName()) &&
                        entry2.getType().equals(entry1.getType()))
                    {
                        selectedItems.add(entry2);
                    }
                }
            }
        }
        else
        {
            selectedItems.addAll(Arrays.asList(entries));
        }
        host.refreshAll();
        notifyDataSetChanged();
    }

    /**
     * Searches every loaded entry regardless of the filter, ignoring case.
     */
    public boolean containsName(String fileName)
    {
        for (final FtpEntry entry : allItems)
        {
            if (entry.getName().equalsIgnoreCase(fileName))
            {
                return true;
            }
        }
        return false;
    }

    boolean containsNameAndType(String fileName, FtpEntry.EntryType type)
    {
        for (final FtpEntry entry : allItems)
        {
            if (entry.getName().equalsIgnoreCase(fileName) && entry.getType().equals(type))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches only the displayed entries and returns the first case-insensitive match, or null.
     */
    public FtpEntry findByName(String fileName)
    {
        for (final FtpEntry entry : getDisplayedItems())
        {
            if (entry.getName().equalsIgnoreCase(fileName))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Unlike clearSelection, this also notifies the adapter so rows lose their activated state.
     */
    void deselectAll()
    {
        if (selectedItems.size() > 0)
        {
            selectedItems.clear();
            notifyDataSetChanged();
            host.refreshAll();
        }
    }

    /**
     * An out-of-range index throws from ArrayList.get rather than returning null; the null check
     * covers only null entries.
     */
    public void selectAt(int index)
    {
        FtpEntry item = getItemAt(index);
        if (item != null)
        {
            select(item);
        }
    }

    boolean isSelected(FtpEntry item)
    {
        return selectedItems.contains(item);
    }

    @Override
    public Object getItem(int index)
    {
        return getItemAt(index);
    }

    public SearchFilter2 getFilter()
    {
        return browser;
    }

    @Override
    public long getItemId(int index)
    {
        return index;
    }

    Integer indexOfName(String fileName)
    {
        Integer result = null;
        int i = 0;
        for (FtpEntry entry : getDisplayedItems())
        {
            if (entry.getName().equalsIgnoreCase(fileName))
            {
                result = i;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Does nothing if the entry is already selected, which avoids duplicates and needless
     * refreshes.
     */
    public void select(FtpEntry item)
    {
        if (!selectedItems.contains(item))
        {
            selectedItems.add(item);
            host.refreshAll();
            notifyDataSetChanged();
        }
    }

    void updateSelection(FtpEntry item)
    {
        // Passes the list currently displayed (the filtered list when a filter is set) together
        // with the selection to FileUtils for the given entry.
        FileUtils.syncCollectionMembership((browser != null) ? visibleItems : allItems, selectedItems, item);
        host.refreshAll();
        notifyDataSetChanged();
    }

    public FtpEntry[] getDisplayedItems()
    {
        return (browser != null) ? toVisibleArray() : getAllItems();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A null convertView means there is no recycled row to reuse, so a new one is inflated;
        // either way the row is rebound below.
        if (convertView == null)
        {
            convertView = createView(parent);
        }

        final FtpEntry item = getItemAt(position);
        bindView(convertView, item);

        return convertView;
    }

    public void toggleSelection(FtpEntry item)
    {
        if (selectedItems.contains(item))
        {
            selectedItems.remove(item);
        }
        else
        {
            selectedItems.add(item);
        }

        host.refreshAll();
        notifyDataSetChanged();
    }

    FtpEntry[] getAllItems()
    {
        return allItems.toArray(new FtpEntry[allItems.size()]);
    }

    int getSelectedCount()
    {
        return selectedItems.size();
    }

    FtpEntry[] getSelectedArray()
    {
        return selectedItems.toArray(new FtpEntry[selectedItems.size()]);
    }

    /**
     * Sorts a copy, leaving the order of selectedItems untouched.
     */
    public FtpEntry[] getSelectedSorted()
    {
        final FtpEntry[] items = getSelectedArray();
        Arrays.sort(items, new FtpEntryComparator());
        return items;
    }

    @Override
    public int getCount()
    {
        return (browser == null) ? allItems.size() : visibleItems.size();
    }

    boolean hasSelection()
    {
        return selectedItems.size() > 0;
    }

    boolean isLoaded()
    {
        return loaded;
    }

    /**
     * False for an empty selection; otherwise true only if every selected entry is a file. For
     * example, two files plus one directory gives false.
     */
    boolean allSelectedMatch()
    {
        if (selectedItems.size() == 0)
        {
            return false;
        }

        for (FtpEntry item : selectedItems)
        {
            if (!item.isFile())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the selection with the displayed list. When nothing is displayed it does nothing,
     * so an existing selection of hidden entries is kept.
     */
    void selectAll()
    {
        final ArrayList<FtpEntry> items = (browser != null) ? visibleItems : allItems;

        if (items.size() > 0)
        {
            selectedItems.clear();
            selectedItems.addAll(items);
            host.refreshAll();
            notifyDataSetChanged();
        }
    }
}
