/*
 * Base screen for browsing a folder listing. It owns the list view, the path button, the parent
 * button, the filter icon and the swipe refresh, and it keeps per-path state. Subclasses supply
 * the behaviour through listDirectory, navigateTo, goUp, openItem, openItem3, reload and initView.
 * onCreate builds the adapter and maps and restores the filter and history, so it must run before
 * onCreateView, which wires the handlers and ends with initView. Copy and cut record the chosen
 * entries and their source folder, which canPaste later checks against the current path, while
 * files are opened or shared through intents carrying FileProvider or file URIs.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public abstract class BrowserFragment extends ProgressFragment {

    private BrowserAdapter adapter;
    private String currentPath;
    /**
     * Listings keyed by folder path; pruneCachedListings drops a folder's entry together with
     * every folder below it.
     */
    private HashMap<String, FtpEntry[]> cachedListings;
    /**
     * Filled by saveScrollPosition under the current path and removed by restoreScrollPosition
     * once the position has been applied.
     */
    private HashMap<String, ScrollPosition> scrollPositions;
    /**
     * Paths offered by the path dialog, kept across recreation through the saved state bundle.
     */
    private ArrayList<String> history;
    /**
     * Clipboard contents from the last copy or cut, separate from the adapter's on-screen
     * selection.
     */
    private ArrayList<FtpEntry> selectedFiles;
    private ClipAction clipboardAction;
    /**
     * Folder that was current when the clipboard was filled; null until the first copy or cut.
     */
    private String copySourcePath;

    private BrowserListView listView;
    private Button pathButton;
    private ImageView filterIndicator;
    private ImageButton parentButton;
    private SwipeRefreshLayout swipeRefresh;
    

    protected enum ClipAction {
        COPY, CUT
    }
    
    
    /**
     * Called only after an external app was started for the file.
     */
    protected interface Finishable {
        
        void finish();
    }
    
    
    protected interface BoolCallback {
        
        void onResult(boolean success);
    }
    
    
    /**
     * Returning true stops walk at once by throwing ClientException.
     */
    protected interface FileMatcher {

        boolean matches(String folderPath, FtpEntry entry);
    }

    
    /**
     * Depth-first walk: each folder's entries are sorted with FtpEntryComparator, and each entry
     * is offered to the matcher before a directory is descended into. Listings use resolveChains
     * false and the aggressive-caching setting. The start folder is level 0, so a folder 30 levels
     * below it throws instead of being listed.
     */
    private void walkTree(String folderPath, FileMatcher matcher, int nestingLevel) throws ClientException {
        if (nestingLevel == 30) {
            throw new ClientException(R.string.nesting_level_too_deep_d, 30);
        }

        FtpEntry[] entries = listDirectory(folderPath, false, ClientApplication.getInstance().getSettings().isAggressiveCaching());
        // A null listing is skipped, and the walk carries on with the remaining siblings.
        if (entries != null) {
            Arrays.sort(entries, new FtpEntryComparator());
            for (FtpEntry entry : entries) {
                if (matcher.matches(folderPath, entry)) {
                    // The exception passes up through every recursion level to the caller of walk,
                    // ending the whole walk.
                    throw new ClientException();
                }
                if (entry.isDirectory()) {
                    String subPath = FileUtils.joinPath(folderPath, entry.getName());
                    walkTree(subPath, matcher, nestingLevel + 1);
                }
            }
        }
    }
    
    
    protected final void walk(String path, FileMatcher matcher) throws ClientException {
        walkTree(path, matcher, 0);
    }
    
    
    public final boolean isParentButtonEnabled() {
        return parentButton.isEnabled();
    }
    
    
    /**
     * Pasting needs a non-empty clipboard taken from a folder other than the current one. A CUT is
     * also refused when the current folder lies inside a folder being moved.
     */
    public final boolean canPaste() {
        if ((selectedFiles.size() == 0) || (copySourcePath == null) || copySourcePath.equals(currentPath)) {
            return false;
        }
        if (clipboardAction.equals(ClipAction.COPY)) {
            return true;
        }
        for (FtpEntry entry : selectedFiles) {
            String from = FileUtils.joinPath(copySourcePath, entry.getName());
            // The separator on both sides keeps sibling names apart. Source /a with entry b gives
            // /a/b, so current /a/b/c is refused, while current /a/bc passes because /a/bc/ does
            // not start with /a/b/.
            if ((currentPath + File.separator).startsWith(from + File.separator)) {
                return false;
            }
        }
        return true;
    }
    
    
    protected final void editPath(String path, Finishable finishable) {
        openFile(path, Intent.ACTION_EDIT, finishable);
    }
    
    
    /**
     * The content type comes from the file name, and the URI is a plain file URI below Android N
     * or a FileProvider URI from N on. The activity is then started for the given action.
     */
    private void openFile(String path, String action, Finishable finishable) {
        String mimeType = ClientApplication.getInstance().getTransferManager().getContentType(FileUtils.getFileName(path));
        Uri uri = FileUtils.isSdkBelow(Build.VERSION_CODES.N) ?
                Uri.fromFile(new File(path)) :
                FileProvider.getUriForFile(ClientApplication.getInstance(), IntentKeys.fileProviderAuthority, new File(path));
        Intent intent = new Intent()
                .setAction(action)
                .setDataAndType(uri, mimeType);
        intent.setFlags(268435460);
        if (FileUtils.isSdkAtLeast(Build.VERSION_CODES.N)) {
            intent.addFlags(3);
        }
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException exception) {
            showOpenError(action, path);
            return;
        }
        if (!FileUtils.isScreenOn2()) {
            FileUtils.playNotificationSound();
        }
        if (finishable != null) {
            finishable.finish();
        }
    }
    
    
    protected final void showOpenError(String action, String path) {
        // Only ACTION_VIEW gets the view message; any other action, ACTION_EDIT included, gets the
        // edit message.
        int resId = action.equals(Intent.ACTION_VIEW) ? R.string.cannot_view_file_s : R.string.cannot_edit_file_s;
        showDialog(new MessageDialog(FileUtils.getString2(resId, FileUtils.getFileName(path))));
    }
    
    
    /**
     * Builds one FileProvider URI per entry and merges their MIME types into the narrowest common
     * type. It sends them through a chooser as a single or multiple send.
     */
    protected final void shareFiles(String folderPath, FtpEntry[] entries) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String listType = null;
        String listSubType = null;
        for (FtpEntry entry : entries) {
            String mimeType = ClientApplication.getInstance().getTransferManager().getContentType(entry.getName());
            uris.add(FileProvider.getUriForFile(ClientApplication.getInstance(), IntentKeys.fileProviderAuthority, new File(FileUtils.joinPath(folderPath, entry.getName()))));
            // The type is split at its first slash into main type and subtype.
            String nextType = mimeType.substring(0, mimeType.indexOf("/"));
            String nextSubType = mimeType.substring(mimeType.indexOf("/") + 1);
            if (listType != null) {
                if (!listType.equals("*") && !listType.equals(nextType)) {
                    nextType = "*";
                    nextSubType = "*";
                }
                else {
                    if (!listSubType.equals("*") && !listSubType.equals(nextSubType)) {
                        nextSubType = "*";
                        nextType = listType;
                    }
                    else {
                        nextType = listType;
                        nextSubType = listSubType;
                    }
                }
            }
            listType = nextType;
            listSubType = nextSubType;
        }
        String fullType = listType + "/" + listSubType;
        Intent intent;
        // Several entries go out as ACTION_SEND_MULTIPLE with the URI list; one entry goes as
        // ACTION_SEND with its single URI.
        if (entries.length > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .setType(fullType)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        else {
            intent = new Intent(Intent.ACTION_SEND)
                    .setType(fullType)
                    .putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        try {
            startActivity(Intent.createChooser(intent, null));
        }
        catch (ActivityNotFoundException exception) {
            // When the chooser cannot start, only a long error toast is shown.
            FileUtils.showToastRes(R.string.error, Toast.LENGTH_LONG);
        }
    }


    public abstract void navigateTo(String path);
    
    public abstract void openItem3(FtpEntry entry);
    
    
    protected abstract FtpEntry[] listDirectory(String path, boolean resolveChains, boolean aggressiveCaching) throws ConnectionLostException;
    
    
    protected Button getPathButton() {
        return pathButton;
    }
    
    
    public final String getCurrentPath() {
        return currentPath;
    }
    
    
    public final BrowserAdapter getAdapter() {
        return adapter;
    }
    
    
    protected final ClipAction getClipboardAction() {
        return clipboardAction;
    }
    
    
    protected final ArrayList<FtpEntry> getSelectedFiles() {
        return selectedFiles;
    }
    
    
    protected final String getCopySourcePath() {
        return copySourcePath;
    }
    
    
    public ArrayList<String> getHistory() {
        return history;
    }
    
    
    protected final HashMap<String, ScrollPosition> getScrollPositions() {
        return scrollPositions;
    }
    

    protected final ImageButton getParentButton() {
        return parentButton;
    }
    
    
    protected final HashMap<String, FtpEntry[]> getCachedListings() {
        return cachedListings;
    }

    
    /**
     * Shows the new entries and snaps the row drawables to their current state. It then restores
     * the saved position, or the top, for currentPath, so currentPath must already name the listed
     * folder. The options menu refreshes only while the fragment is attached.
     */
    protected final void updateItems(FtpEntry[] entries) {
        adapter.setItems(entries);
        android.support.v4.view.ViewCompat.jumpDrawablesToCurrentState(listView);
        
        restoreScrollPosition();
        
        listView.awakenScrollBars();
        if (isAdded()) {
            refreshOptionsMenu();
        }
    }


    public abstract void goUp();
    

    public void clickParentButton() {
        parentButton.performClick();
    }
    
    
    public boolean isEmpty() {
        return adapter.getCount() == 0;
    }
    
    
    protected final boolean hasCachedScroll(String path) {
        return cachedListings.containsKey(path);
    }

    
    protected void viewEntry(FtpEntry entry) {
        viewFile(FileUtils.joinPath(currentPath, entry.getName()));
    }
    
    
    public boolean hasCachedListing(String path) {
        return cachedListings.containsKey(path);
    }
    
    
    protected boolean hasFilter() {
        return getAdapter().getFilter() != null;
    }
    
    
    /**
     * Drops the cached listing for path and for every folder below it; null or the root removes
     * nothing.
     */
    protected final void pruneCachedListings(String path) {
        removeChildrenFrom(cachedListings.keySet().iterator(), path);
    }
    
    
    protected final boolean isDirectory(String path) {
        return getAdapter().containsNameAndType(path, FtpEntry.EntryType.DIRECTORY);
    }
    
    
    /**
     * Removes path and every entry below it from history; null or the root removes nothing.
     */
    protected final void pruneHistory(String path) {
        removeChildrenFrom(history.iterator(), path);
    }
    
    
    protected final void setCurrentPath(String path) {
        this.currentPath = path;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BrowserAdapter(this);
        cachedListings = new HashMap<String, FtpEntry[]>();
        scrollPositions = new HashMap<String, ScrollPosition>();
        selectedFiles = new ArrayList<FtpEntry>();
        // Filter and history come from the bundle written by onSaveState; a missing history falls
        // back to an empty list.
        if (savedInstanceState != null) {
            SearchFilter2 filter = savedInstanceState.getParcelable("filter");
            if (filter != null) {
                adapter.setFilter(filter);
            }
            history = savedInstanceState.getStringArrayList("history");
        }
        if (history == null) {
            history = new ArrayList<String>();
        }
    }
    
    
    protected void scrollToItem(String name) {
        Integer position = adapter.indexOfName(name);
        if (position != null) {
            listView.smoothScrollToPosition(position);
            getAdapter().selectAt(position);
        }
    }
    
    
    public final String resolvePath(String newPath) {
        return FileUtils.relativePath(currentPath, newPath);
    }
    
    
    protected final void viewFile(String path) {
        openFile(path, Intent.ACTION_VIEW, null);
    }

    
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        FileUtils.applyLocale(getActivity());
        View view = inflater.inflate(R.layout.browser, container, false);
        
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner is hidden at once, and reload does the actual work.
                swipeRefresh.setRefreshing(false);
                reload();
            }
        });
        // Needs swipeRefresh assigned above. Each update call below likewise follows the
        // findViewById of the view it touches.
        updateRefreshEnabled();
        
        listView = (BrowserListView)view.findViewById(R.id.list_view);

        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // With a selection active, the entry goes to updateSelection; otherwise this entry
            // starts a selection. Returning true consumes the press, so no click follows.
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onUserInteraction();
                FtpEntry entry = adapter.getItemAt(position);
                if (adapter.hasSelection()) {
                    adapter.updateSelection(entry);
                }
                else {
                    BrowserFragment.this.adapter.select(entry);
                }
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onUserInteraction();
                // Clicks do nothing until a current path exists. During a selection, a click
                // toggles the entry; otherwise directories go to openItem3 and other entries to
                // openItem.
                if (currentPath != null) {
                    FtpEntry entry = adapter.getItemAt(position);
                    if (adapter.hasSelection()) {
                        adapter.toggleSelection(entry);
                    }
                    else {
                        if (entry.isDirectory()) {
                            BrowserFragment.this.openItem3(entry);
                        }
                        else {
                            BrowserFragment.this.openItem(entry);
                        }
                    }
                }
            }
        });

        pathButton = (Button)view.findViewById(R.id.pathButton);
        pathButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onUserInteraction();
                // The dialog opens only when checkBusy reports not busy, and the chosen path goes
                // to navigateTo.
                if (!checkBusy(true)) {
                    showDialog(new PathDialogFragment(history, new PathDialogFragment.PathListener() {

                        @Override
                        public void onPathSelected(String path) {
                            navigateTo(path);
                        }
                    }));
                }
            }
        });
        updatePathButton();
        
        filterIndicator = (ImageView)view.findViewById(R.id.filter_indicator_image_view);
        updateFilterIndicator();

        parentButton = (ImageButton)view.findViewById(R.id.parentFolderButton);
        parentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onUserInteraction();
                if (currentPath != null) {
                    goUp();
                }
            }
        });
        updateParentButton();

        FileUtils.setLongClickMenu(pathButton, R.string.path);
        FileUtils.setLongClickMenu(parentButton, R.string.parent_folder);

        // initView runs last, once every view and listener exists.
        initView(savedInstanceState);

        return view;
    }
    
    
    protected abstract void initView(Bundle savedInstanceState);

    
    protected final void setRefreshEnabled(boolean enabled) {
        // Swipe refresh is on only when the caller allows it and the swipe-down-to-refresh setting
        // is also on.
        swipeRefresh.setEnabled(enabled && ClientApplication.getInstance().getSettings().isSwipeDownToRefresh());
    }
    
    
    protected final void setClipboardAction(ClipAction action) {
        clipboardAction = action;
        // Recording currentPath here is what lets canPaste refuse a paste back into the same
        // folder.
        copySourcePath = currentPath;
    }
    
    
    protected boolean isUnfiltered() {
        // True when the adapter has no selection, so updateRefreshEnabled turns swipe refresh off
        // while items are selected.
        return !getAdapter().hasSelection();
    }
    
    
    /**
     * Selects every displayed entry that differs from otherAdapter: one missing there, a file
     * whose size differs, or, when times are compared, a file whose modified time differs. For
     * example, a.txt of size 10 against size 12 is selected.
     */
    public final void syncSelection(BrowserAdapter otherAdapter) {
        ArrayList<FtpEntry> newSelection = new ArrayList<FtpEntry>();
        RemoteBrowserFragment remoteFragment = (RemoteBrowserFragment)getTab(2);
        // Times are compared only when tab 2 is a RemoteBrowserFragment whose site preserves file
        // modification times.
        boolean rights = remoteFragment != null && remoteFragment.getSite().isPreserveFileModificationTime();
        for (FtpEntry entry : adapter.getDisplayedItems()) {
            FtpEntry otherEntry = otherAdapter.findByName(entry.getName());
            if (otherEntry == null) {
                newSelection.add(entry);
                continue;
            }
            // Pairs that are not both files, such as two directories, are never selected. A null
            // size skips the size test, and a null modified time skips the time test.
            if (entry.isFile() && otherEntry.isFile()) {
                if (entry.getSize() != null) {
                    if (!entry.getSize().equals(otherEntry.getSize())) {
                        newSelection.add(entry);
                        continue;
                    }
                }
                if (rights) {
                    if (entry.getModified() != null) {
                        if (!entry.getModified().equals(otherEntry.getModified())) {
                            newSelection.add(entry);
                            continue;
                        }
                    }
                }
            }
        }
        
        // Replaces the adapter selection and toasts the count; three differing entries give the
        // three-items message.
        adapter.restoreSelection((FtpEntry[])newSelection.toArray(new FtpEntry[newSelection.size()]), false);
        FileUtils.showToast(FileUtils.getQuantityString2(R.plurals.items_selected_d, newSelection.size(), newSelection.size()), Toast.LENGTH_SHORT);
    }
    
    
    @TargetApi(21)
    protected final void restoreScrollPosition() {
        // Read for currentPath now, while the posted runnable reads currentPath again when it
        // runs. The saved position is applied twice and removed only after the second pass.
        final ScrollPosition position = scrollPositions.get(currentPath);
        
        if (position != null) {
            listView.setScrollPosition(position);
        } 
        else {
            // With nothing saved, the list starts at the top.
            listView.setSelectionFromTop(0, 0);
        }
        // applied once more from the message queue
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                if (position != null) {
                    listView.setScrollPosition(position);
                    scrollPositions.remove(currentPath);
                }
                else {
                    listView.setSelectionFromTop(0, 0);
                }
            }
        });
    }
    
    
    protected final void clearSelectionAndRefresh() {
        // When not busy, empties the clipboard list and refreshes the menu so paste reflects it.
        if (!checkBusy(true)) {
            clearSelection();
            refreshOptionsMenu();
        }
    }
    
    
    protected final void showFilterDialog() {
        if (!checkBusy(true)) {
            // A chosen filter replaces the adapter's filter, then the indicator and the menu are
            // refreshed.
            showDialog(new FilterDialog(adapter.getFilter(), new FilterDialog.Listener() {

                @Override
                public void onFilterChosen(SearchFilter2 filter) {
                    adapter.setFilter(filter);
                    BrowserFragment.this.updateFilterIndicator();
                    refreshOptionsMenu();
                }
            }));
        }
    }

    
    public final void refreshAll() {
        updateRefreshEnabled();
        refreshOptionsMenu();
    }
    
    
    protected abstract void reload();


    @Override
    public boolean onBackPressed() {
        // Back first clears a selection. Failing that, it goes up when the back-navigates-up
        // setting is on and the parent button is enabled. Returning false leaves Back to the
        // caller.
        if (adapter.hasSelection()) {
            adapter.deselectAll();
            return true;
        }
        if (ClientApplication.getInstance().getSettings().isBackNavigatesUp() && isParentButtonEnabled()) {
            clickParentButton();
            return true;
        }
        return false;
    }

    
    protected final void saveScrollPosition() {
        // Stored under currentPath, so it must run before setCurrentPath moves to another folder.
        scrollPositions.put(currentPath, listView.getScrollPosition());
    }


    public final void updateRefreshEnabled() {
        setRefreshEnabled(isUnfiltered());
    }

    
    public void previewFile(FtpEntry entry) {
        if (!checkBusy(true)) {
            showDialog(new MessageDialog(R.string.no_preview_available));
        }
    }

    
    public final void notifyAdapterChanged() {
        updatePathButton();
        getAdapter().notifyDataSetChanged();
    }
    
    
    public final void updatePathButton() {
        // Long paths stay on one line while the truncate setting is on; otherwise the button may
        // wrap.
        pathButton.setSingleLine(ClientApplication.getInstance().getSettings().isTruncateLongPaths());
    }

    
    public final void updateFilterIndicator() {
        filterIndicator.setVisibility(hasFilter() ? View.VISIBLE : View.GONE);
    }
    
    
    public final void updateParentButton() {
        // The parent button is visible only while the back-navigates-up setting is off.
        // onBackPressed still reaches goUp through clickParentButton, which clicks the hidden
        // button.
        parentButton.setVisibility(ClientApplication.getInstance().getSettings().isBackNavigatesUp() ? View.GONE : View.VISIBLE);
    }

    
    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // Keys filter and history are the ones onCreate reads back.
        outState.putParcelable("filter", adapter.getFilter());
        outState.putStringArrayList("history", history);
    }


    protected void clearSelection() {
        // Empties the clipboard list only; the adapter's on-screen selection is left as is.
        selectedFiles.clear();
    }

    
    protected abstract void openItem(FtpEntry entry);
    
    
    protected final void copySelection() {
        // Fills the clipboard with the adapter's sorted selection marked COPY and toasts the
        // number of items.
        replaceSelection(getAdapter().getSelectedSorted(), BrowserFragment.ClipAction.COPY);
        FileUtils.showToast(FileUtils.getQuantityString2(R.plurals.items_copied_d, getSelectedFiles().size(), getSelectedFiles().size()), Toast.LENGTH_SHORT);
    }
    
    
    protected final void cutSelection() {
        // Same as copySelection but marked CUT, so canPaste also applies its subfolder check.
        replaceSelection(getAdapter().getSelectedSorted(), BrowserFragment.ClipAction.CUT);
        FileUtils.showToast(FileUtils. getQuantityString2(R.plurals.items_cut_d, getSelectedFiles().size(), getSelectedFiles().size()), Toast.LENGTH_SHORT);
    }
    
    
    /**
     * Removes path itself and anything under path plus trailing slash: for /a it drops /a and /a/x
     * but keeps /ab. Nothing is removed for null or the root.
     */
    private void removeChildrenFrom(Iterator<String> iterator, String path) {
        if ((path != null) && !path.equals("/")) {
            String folderPath = FileUtils.addTrailingSlash(path);
            while (iterator.hasNext()) {
                String item = iterator.next();
                if (item.equals(path) || item.startsWith(folderPath)) {
                    iterator.remove();
                }
            }
        }
    }
    
    
    private void replaceSelection(FtpEntry[] selection, ClipAction action) {
        // setClipboardAction records the source folder before the list is refilled, and the menu
        // refresh then sees the new clipboard.
        setClipboardAction(action);
        getSelectedFiles().clear();
        Collections.addAll(getSelectedFiles(), selection);
        refreshOptionsMenu();
    }
    
    
    /**
     * Schedules the icon tip only while its preference flag is unset and reports whether it did.
     * The view is looked up later by the provider, which gives the first visible row's image, or
     * null when a condition fails or the list has no rows.
     */
    private boolean showIconsTip(MainActivity activity, AppSettings settings) {
        boolean shown;
        final String tipFlag = FileUtils.getResString(R.string.tip_icons);
        if (!settings.getBooleanPreference(tipFlag)) {
            activity.showShowcaseDelayed(new ViewProvider() {
                
                @Override
                public View getView() {
                    View view = null;
                    if (isMainActivityLocked() && !isMainActivityReady() && confirmLeave() && !adapter.hasSelection()) {
                        View firstChild = listView.getChildAt(0);
                        if (firstChild != null) {
                            view = firstChild.findViewById(R.id.image_view);
                        }
                    }
                    return view;
                }
            }, tipFlag, R.string.tip_icons_text, 500);
            shown = true;
        }
        else {
            shown = false;                        
        }
        return shown;
    }
    
    
    /**
     * Schedules the parent-button tip only while its flag is unset. The provider returns the
     * button only when it is enabled and visible and the activity conditions hold, otherwise null.
     */
    private boolean showUpDirTip(MainActivity activity, AppSettings settings) {
        boolean shown;
        final String tipFlag = FileUtils.getResString(R.string.tip_up_dir);
        if (!settings.getBooleanPreference(tipFlag)) {
            activity.showShowcaseDelayed(new ViewProvider() {
                
                @Override
                public View getView() {
                    return (isMainActivityLocked() && !isMainActivityReady() && confirmLeave() && parentButton.isEnabled() && parentButton.getVisibility() == View.VISIBLE) ? parentButton : null;
                }
            }, tipFlag, R.string.tip_up_dir_text, 500);
            shown = true;
        }
        else {
            shown = false;
        }
        return shown;
    }
    
    
    @Override
    public void onEvent(MainActivity activity, AppSettings settings) {
        // Both tips are requested on every event, and each one stops once its preference flag is
        // set.
        showIconsTip(activity, settings);
        showUpDirTip(activity, settings);
    }
}
