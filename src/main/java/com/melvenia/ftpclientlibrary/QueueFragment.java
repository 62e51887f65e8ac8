/*
 * Shows the transfer queue as a selectable list and drives the transfer service from its options
 * menu. The adapter copies the queue's items from the application's TransferQueue each time it is
 * notified, and keeps its own list of selected items. Menu actions go through onPageSelected,
 * return early when checkBusy(true) is not false, and do queue changes in a BackgroundTask that
 * sets busy before and clears it after. While the service runs and the fragment is resumed, a
 * one-second timer redraws the progress of active rows that are on screen.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.support.design.widget.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public final class QueueFragment extends ProgressFragment {

    /**
     * Repeating timer for progress redraws; null when stopped, so start and stop can each be
     * called more than once safely.
     */
    private Timer progressTimer;

    /**
     * Set in onCreateView and read by refreshActiveProgress to find the row views that are on
     * screen.
     */
    private ListView listView;

    /**
     * Created in onCreate, so it exists before onCreateView attaches it to the list.
     */
    private QueueAdapter queueAdapter;

    /**
     * Removes every selected item through deleteItems, unless checkBusy(true) reports busy.
     */
    private void deleteSelected() {

        if(checkBusy(true) == false) {

            TransferQueue.QueueItem[] indexes = queueAdapter.getSelectedItems();
            deleteItems(indexes);
        }
    }

    /**
     * Sets each selected item to EXCLUDED off the main flow, then rebuilds the list and the menu.
     */
    private void excludeSelected() {

        if(checkBusy(true) == false) {

            new BackgroundTask() {

                @Override
                protected void doInBackground() {

                    queueAdapter.setStateOfSelected(TransferQueue.ItemState.EXCLUDED);
                }

                @Override
                protected void onPostExecute() {

                    queueAdapter.notifyDataSetChanged();
                    refreshOptionsMenu();

                    setBusy(false);
                }

                @Override
                protected void onPreExecute() {

                    setBusy(true);
                }
            }.execute();
        }
    }

    private void showItem(TransferQueue.QueueItem item) {

        TransferInfoDialog transferInfoDialog = new TransferInfoDialog(item);
        showDialog(transferInfoDialog);
    }

    /**
     * Shared by deleteSelected and deleteFinished. The queue reports how many items it removed,
     * and the selection is pruned only when that count is above zero.
     */
    private void deleteItems(final TransferQueue.QueueItem[] items) {

        new BackgroundTask() {

            int deleted;

            @Override
            protected void doInBackground() {

                deleted = ClientApplication.getInstance().getTransferQueue().removeItems(items);
            }

            @Override
            protected void onPostExecute() {

                if(deleted > 0) {

                    // Null entries in the array are skipped so that remove is never given null.
                    for (TransferQueue.QueueItem i : items) {

                        if (i != null) {

                            queueAdapter.selectedItems.remove(i);
                        }
                    }
                }

                // notifyDataSetChanged reloads items from the queue, so deleted entries leave the
                // list here.
                queueAdapter.notifyDataSetChanged();

                refreshList();
                refreshOptionsMenu();

                setBusy(false);
            }

            @Override
            protected void onPreExecute() {

                setBusy(true);
            }
        }.execute();
    }

    /**
     * Sets each selected item back to WAITING. If the service is already running, startService
     * sends another start request so the service can pick up the items again.
     */
    private void includeSelected() {

        if(checkBusy(true) == false) {

            new BackgroundTask() {

                @Override
                protected void doInBackground() {

                    queueAdapter.setStateOfSelected(TransferQueue.ItemState.WAITING);
                }

                @Override
                protected void onPostExecute() {

                    queueAdapter.notifyDataSetChanged();
                    refreshOptionsMenu();

                    if (TransferService.isRunning()) {

                        startTransferService();
                    }

                    setBusy(false);
                }

                @Override
                protected void onPreExecute() {

                    setBusy(true);
                }
            }.execute();
        }
    }

    /**
     * Collects the FINISHED items from the adapter's current copy and deletes them like a
     * selection.
     */
    private void deleteFinished() {

        if(checkBusy(true) == false) {

            TransferQueue.QueueItem[] finished = queueAdapter.getItemsWithState(TransferQueue.ItemState.FINISHED);
            deleteItems(finished);
        }
    }

    /**
     * The selection is sorted by list position before the queue moves it, so the selected items
     * keep their relative order at the end.
     */
    private void moveToBottom() {

        if(checkBusy(true) == false) {

            new BackgroundTask() {

                @Override
                protected void doInBackground() {

                    ClientApplication.getInstance().getTransferQueue().moveToEnd(queueAdapter.getSortedSelectedItems());
                }

                @Override
                protected void onPostExecute() {

                    queueAdapter.notifyDataSetChanged();
                    refreshOptionsMenu();

                    setBusy(false);
                }

                @Override
                protected void onPreExecute() {

                    setBusy(true);
                }
            }.execute();
        }
    }

    /**
     * Same as moveToBottom but to the front. The adapter and menu are refreshed only while the
     * fragment is still attached, but busy is cleared either way.
     */
    private void moveToTop() {

        if(checkBusy(true) == false) {

            new BackgroundTask() {

                @Override
                protected void doInBackground() {

                    ClientApplication.getInstance().getTransferQueue().moveToFront(queueAdapter.getSortedSelectedItems());
                }

                @Override
                protected void onPostExecute() {

                    if (QueueFragment.this.isAttached()) {

                        queueAdapter.notifyDataSetChanged();
                        refreshOptionsMenu();
                    }

                    setBusy(false);
                }

                @Override
                protected void onPreExecute() {

                    setBusy(true);
                }
            }.execute();
        }
    }

    /**
     * Sends the service the intent built by startTransfer, which carries IntentKeys.actionPause.
     */
    private void pauseQueue() {

        if(checkBusy(true) == false) {

            startTransfer();
        }
    }

    /**
     * Only rebuilds the options menu, because the selection changes which menu items are shown.
     */
    private void refreshList() {

        refreshOptionsMenu();
    }

    private void selectAll() {

        if(checkBusy(true) == false) {

            queueAdapter.selectAllItems();
        }
    }

    private void startQueue() {

        if(checkBusy(true) == false) {

            startTransferService();
        }
    }

    private void stopQueue() {

        if(checkBusy(true) == false) {

            stopTransferService();
        }
    }

    /**
     * Runs at once and then every 1000 ms. TimerTask runs on the Timer's own thread, so the row
     * update is handed to runOnActivity.
     */
    private void startProgressTimer() {

        if (progressTimer == null) {

            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    runOnActivity(new Runnable() {

                        @Override
                        public void run() {

                            queueAdapter.refreshActiveProgress();
                        }
                    }, true);
                }
            }, 0, 1000);
        }
    }

    /**
     * Cancelling ends the timer's thread, and clearing the field lets startProgressTimer create a
     * new timer later.
     */
    private void stopProgressTimer() {

        if (progressTimer != null) {

            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Holds a copy of the queue's items in queue order, plus the selected items. Both lists hold
     * the same QueueItem objects, so contains and remove match selections against rows.
     */
    private class QueueAdapter extends BaseAdapter {

        final ArrayList<TransferQueue.QueueItem> items = new ArrayList<>();

        final ArrayList<TransferQueue.QueueItem> selectedItems = new ArrayList<>();

        // Orders items by their position in the queue
        final Comparator<TransferQueue.QueueItem> itemComparator = new Comparator() {

            public int compareItems(TransferQueue.QueueItem item1, TransferQueue.QueueItem item2) {

                int index1 = FileUtils.indexOfIdentity(items, item1);
                int index2 = FileUtils.indexOfIdentity(items, item2);
                return FileUtils.compareInts(index1, index2);
            }

            @Override
            public int compare(Object o1, Object o2) {

                return compareItems((TransferQueue.QueueItem) o1, (TransferQueue.QueueItem) o2);
            }
        };

        public TransferQueue.QueueItem itemAt(int index) {

            return items.get(index);
        }

        /**
         * Adds the item only if it is not already selected, so the selection never holds
         * duplicates through this path.
         */
        void select(TransferQueue.QueueItem index) {

            if(selectedItems.contains(index) == false) {

                selectedItems.add(index);
                notifyDataSetChanged();

                refreshList();
            }
        }

        /**
         * Fills a row's info text and progress bar from the item's current TransferStep. A null
         * step leaves both views as they are.
         */
        void updateProgress(TransferQueue.QueueItem item, TextView textView, ProgressBar progressBar) {

            TransferQueue.TransferStep step = item.getStep();

            if (step != null) {

                if (step.equals(TransferQueue.TransferStep.TRANSFERRING)) {

                    // takeCounters returns four counters, read as currentFileIndex, fileProgress,
                    // fileSize (may be null) and currentFileSize.
                    Long[] ints = item.takeCounters(true);

                    long currentFileIndex = ints[0];
                    long fileProgress = ints[1];
                    Long fileSize = ints[2];
                    long currentFileSize = ints[3];

                    String text = FileUtils.formatProgress(item.getStartTime(), fileSize, currentFileIndex, fileProgress, currentFileSize);
                    textView.setText(text);

                    // The bar's max is 10000, so the ratio is scaled to that. For example,
                    // counters 300 and 200 with fileSize 1000 give 500/1000*10000 = 5000, which is
                    // half the bar. A null size shows an indeterminate bar.
                    if (fileSize != null) {

                        progressBar.setIndeterminate(false);
                        progressBar.setProgress((int) Math.round(((double) (currentFileIndex + fileProgress) / fileSize * 10000)));
                    }
                    else {

                        progressBar.setIndeterminate(true);
                    }
                }
                else {

                    // Any step other than TRANSFERRING shows the connecting text only for
                    // CONNECTING, and the finding-files text for every other step.
                    textView.setText(step.equals(TransferQueue.TransferStep.CONNECTING) ? R.string.connecting : R.string.finding_files);
                    progressBar.setIndeterminate(true);
                }

                textView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Compares sizes only. This matches full selection because select and toggleSelect do not
         * add duplicates.
         */
        boolean allSelected() {

            return selectedItems.size() == items.size();
        }

        /**
         * Reads from the adapter's copy, so the result reflects the last reload rather than the
         * live queue.
         */
        TransferQueue.QueueItem[] getItemsWithState(TransferQueue.ItemState state) {

            ArrayList<TransferQueue.QueueItem> indexes = new ArrayList<>();

            for (TransferQueue.QueueItem item : items) {

                if(item.getState().equals(state)) {

                    indexes.add(item);
                }
            }

            return indexes.toArray(new TransferQueue.QueueItem[indexes.size()]);
        }

        /**
         * Called on a long press while a selection exists. FileUtils.syncCollectionMembership is
         * given the row list, the selection and the item, and then the list and menu are rebuilt.
         */
        void removeItem(TransferQueue.QueueItem index) {

            FileUtils.syncCollectionMembership(this.items, this.selectedItems, index);
            notifyDataSetChanged();

            refreshList();
        }

        /**
         * Walks the sorted selection from its last item, expecting positions size-1, size-2 and so
         * on. For example, with 5 items, a selection at 3 and 4 is already at the bottom and gives
         * false, while 2 and 4 gives true because 2 is checked against 3. It is false when
         * everything is selected or nothing is.
         */
        boolean canMoveToBottom() {

            if(allSelected() == false) {

                TransferQueue.QueueItem[] indexes = getSortedSelectedItems();
                int position = items.size() - 1;

                for (int c = indexes.length - 1; c >= 0; c--) {

                    TransferQueue.QueueItem index = indexes[c];

                    int indexOfIdentity = FileUtils.indexOfIdentity(this.items, index);

                    if (indexOfIdentity != position--) {

                        return true;
                    }
                }
            }

            return false;
        }

        boolean hasState(TransferQueue.ItemState state) {

            for(TransferQueue.QueueItem item : this.items) {

                if(item.getState().equals(state)) {

                    return true;
                }
            }

            return false;
        }

        /**
         * Flips one item's selection state and refreshes. It is used for icon taps and for taps
         * while a selection exists.
         */
        void toggleSelect(TransferQueue.QueueItem index) {

            if(selectedItems.contains(index)) {

                selectedItems.remove(index);
            }
            else {

                selectedItems.add(index);
            }

            notifyDataSetChanged();

            refreshList();
        }

        /**
         * Mirror of canMoveToBottom, expecting positions 0, 1 and so on. A selection at 0 and 1
         * gives false, and a selection at 0 and 2 gives true.
         */
        boolean canMoveToTop() {

            if(allSelected() == false) {

                TransferQueue.QueueItem[] indexes = getSortedSelectedItems();
                int position = 0;

                for(TransferQueue.QueueItem index : indexes) {

                    int indexOfIdentity = FileUtils.indexOfIdentity(this.items, index);

                    if(indexOfIdentity != position++) {

                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * True if any selected item has the state. populateMenu uses it to hide delete for ACTIVE
         * and FAILED items.
         */
        boolean hasSelectedState(TransferQueue.ItemState state) {

            for(TransferQueue.QueueItem item : this.selectedItems) {

                if(item.getState().equals(state)) {

                    return true;
                }
            }

            return false;
        }

        void clearSelectionItems() {

            if (selectedItems.size() > 0) {

                selectedItems.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * An empty selection returns true. populateMenu only calls this when there is a selection.
         */
        boolean allSelectedInState(TransferQueue.ItemState state) {

            for(TransferQueue.QueueItem item : selectedItems) {

                if(item.getState().equals(state) == false) {

                    return false;
                }
            }

            return true;
        }

        /**
         * Changes state on the shared QueueItem objects, so the queue's own items see the new
         * state too.
         */
        void setStateOfSelected(TransferQueue.ItemState state) {

            for(TransferQueue.QueueItem item : selectedItems) {

                item.setState(state);
            }
        }

        TransferQueue.QueueItem[] getSelectedItems() {

            return selectedItems.toArray(new TransferQueue.QueueItem[selectedItems.size()]);
        }

        /**
         * Returns a new array sorted into list order by itemComparator, whatever order the items
         * were selected in.
         */
        TransferQueue.QueueItem[] getSortedSelectedItems() {

            TransferQueue.QueueItem[] indexes = getSelectedItems();
            Arrays.sort(indexes, itemComparator);
            return indexes;
        }

        boolean hasSelection() {

            return selectedItems.size() > 0;
        }

        /**
         * An empty list triggers a reload before counting, so the first call and isEmpty see the
         * queue's current contents.
         */
        @Override
        public int getCount() {

            if(items.size() == 0) {

                reloadItems();
            }

            return items.size();
        }

        @Override
        public Object getItem(int position) {

            return itemAt(position);
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        /**
         * The click listener and the progress bar max are set only when a row view is first
         * inflated. Recycled views keep them, and only the tag is updated per row, so an icon tap
         * always toggles the item shown now.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView == null) {

                convertView = LayoutInflater.from(getMainActivity()).inflate(R.layout.queue_item, null, false);

                convertView.findViewById(R.id.image_view).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        toggleSelect((TransferQueue.QueueItem) v.getTag());
                    }
                });

                ((ProgressBar) convertView.findViewById(R.id.progress_bar)).setMax(10000);
            }

            TransferQueue.QueueItem item = items.get(position);

            TextView textView1 = (TextView) convertView.findViewById(R.id.name_text_view);
            textView1.setText(item.getConnection().getName());
            textView1.setSingleLine(ClientApplication.getInstance().getSettings().isTruncateLongPaths());

            TextView textView2 = (TextView) convertView.findViewById(R.id.info_text_view);
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);

            // Only ACTIVE rows show progress, and FAILED rows show their error text. Every other
            // state hides both views, which clears what a recycled view last showed.
            if (item.getState().equals(TransferQueue.ItemState.ACTIVE)) {

                updateProgress(item, textView2, progressBar);
            }
            else if (item.getState().equals(TransferQueue.ItemState.FAILED)) {

                textView2.setText(item.getErrorText());
                textView2.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.GONE);
            }
            else {

                textView2.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
            imageView.setImageDrawable(FileUtils.getThemeDrawable(getMainActivity(), item.getIconRes()));
            imageView.setTag(item);

            // The activated look marks selected rows.
            convertView.setActivated(selectedItems.contains(item));

            return convertView;
        }

        /**
         * Rebuilds the row list from the application's TransferQueue. It is left empty unless the
         * settings report isChallengeVerified.
         */
        void reloadItems() {

            items.clear();

            if(ClientApplication.getInstance().getSettings().isChallengeVerified()) {

                TransferQueue.QueueItem[] indexes = ClientApplication.getInstance().getTransferQueue().getItems();
                Collections.addAll(items, indexes);
            }
        }

        void selectAllItems() {

            selectedItems.clear();
            selectedItems.addAll(items);
            notifyDataSetChanged();

            refreshList();
        }

        /**
         * Updates only the row views on screen, without rebuilding the list. For example, if the
         * first visible position is 3 and there are 4 children, positions 3 to 6 are visible, and
         * an active item at position 5 uses child 2.
         */
        void refreshActiveProgress() {

            TransferQueue.QueueItem[] activeItems = getItemsWithState(TransferQueue.ItemState.ACTIVE);

            if(activeItems.length != 0) {

                int visibleFirst = listView.getFirstVisiblePosition();
                int visibleLast = visibleFirst + listView.getChildCount() - 1;

                for (TransferQueue.QueueItem item : activeItems) {

                    // indexOf matches with equals, while the move checks use
                    // FileUtils.indexOfIdentity.
                    int position = items.indexOf(item);

                    if (position >= visibleFirst && position <= visibleLast) {

                        View currentView = listView.getChildAt(position - visibleFirst);

                        TextView textView2 = (TextView) currentView.findViewById(R.id.info_text_view);
                        ProgressBar progressBar = (ProgressBar) currentView.findViewById(R.id.progress_bar);

                        updateProgress(item, textView2, progressBar);
                    }
                }
            }
        }

        /**
         * Every notify reloads items from the queue before the list redraws, so each caller that
         * changes the queue only needs this one call.
         */
        @Override
        public void notifyDataSetChanged() {

            reloadItems();

            super.notifyDataSetChanged();
        }
    }

    public boolean hasFinishedItems() {

        return queueAdapter.hasState(TransferQueue.ItemState.FINISHED);
    }

    /**
     * Returns true when it used the back press to clear the selection, and false to let the press
     * go on as usual.
     */
    @Override
    public boolean onBackPressed() {

        if(queueAdapter.hasSelection()) {

            queueAdapter.clearSelectionItems();
            refreshOptionsMenu();
            return true;
        }

        return false;
    }

    public boolean hasWaitingItems() {

        return queueAdapter.hasState(TransferQueue.ItemState.WAITING);
    }

    /**
     * getCount may reload items first, so this reflects the queue's current contents.
     */
    public boolean isEmpty() {

        return queueAdapter.getCount() == 0;
    }

    /**
     * Sends the service the intent built by pauseTransfer, which carries IntentKeys.actionResume.
     */
    public void resumeQueue() {

        if(checkBusy(true) == false) {

            pauseTransfer();
        }
    }

    /**
     * Reloads the list from the queue and rebuilds the menu. addToQueue calls it after items are
     * added.
     */
    public void refresh() {

        queueAdapter.notifyDataSetChanged();
        refreshOptionsMenu();
    }

    /**
     * The intent carries IntentKeys.actionPause.
     */
    public void startTransfer() {

        ClientApplication.getInstance().startService(new Intent(ClientApplication.getInstance(), TransferService.class).setAction(IntentKeys.actionPause));
    }

    /**
     * The intent carries IntentKeys.actionResume.
     */
    public void pauseTransfer() {

        ClientApplication.getInstance().startService(new Intent(ClientApplication.getInstance(), TransferService.class).setAction(IntentKeys.actionResume));
    }

    /**
     * Starts the service and the progress timer together, so rows begin showing progress at once.
     */
    public void startTransferService() {

        ClientApplication.getInstance().startService(new Intent(ClientApplication.getInstance(), TransferService.class));
        startProgressTimer();
    }

    public void stopTransferService() {

        ClientApplication.getInstance().stopService(new Intent(ClientApplication.getInstance(), TransferService.class));
        stopProgressTimer();
    }

    /**
     * Uses the adapter made in onCreate. A tap opens item details, or toggles the item when a
     * selection exists. A long press selects the item when nothing is selected, and otherwise
     * passes it to removeItem.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View fragmentView = inflater.inflate(R.layout.queue, container, false);

        listView = (ListView) fragmentView.findViewById(R.id.list_view);
        listView.setAdapter(queueAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TransferQueue.QueueItem item = queueAdapter.itemAt(position);

                if (queueAdapter.hasSelection()) {

                    queueAdapter.toggleSelect(item);
                }
                else {

                    showItem(item);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                TransferQueue.QueueItem item = queueAdapter.itemAt(position);

                if (queueAdapter.hasSelection()) {

                    queueAdapter.removeItem(item);
                }
                else {

                    queueAdapter.select(item);
                }

                // Returning true consumes the long press, so a normal click does not follow it.
                return true;
            }
        });

        setEmptyText(listView, R.string.empty);

        registerWithMainActivity();

        return fragmentView;
    }

    /**
     * Builds one TransferRecord for each entry, all sharing the same source, site, host, path and
     * conflict policy, and enqueues them together off the main flow. enqueue's return value is
     * shown as the added count, and the list is refreshed only when that count is above zero.
     */
    public void addToQueue(final TransferQueue.RemoteSource type,final Site session,final String host,final String path,final FtpEntry[] entries,final ConflictPolicy options) {

        if(checkBusy(true) == false) {

            new BackgroundTask() {

                int added;

                @Override
                protected void doInBackground() {

                    final TransferRecord[] records = new TransferRecord[entries.length];

                    for (int c = 0; c < entries.length; c++) {

                        TransferRecord record = new TransferRecord();
                        record.type = type;
                        record.site = session;
                        record.host = host;
                        record.path = path;
                        record.entry = entries[c];
                        record.overwriteMode = options;

                        records[c] = record;
                    }

                    added = ClientApplication.getInstance().getTransferQueue().enqueue(records);
                }

                @Override
                protected void onPostExecute() {

                    String message = FileUtils.getQuantityString2(R.plurals.items_added_to_queue_d, added, added);
                    showMessage(message, Snackbar.LENGTH_SHORT);

                    if (added > 0) {

                        refresh();

                        // Sends another start request to a running service so it can see the new
                        // items.
                        if (TransferService.isRunning()) {

                            startTransferService();
                        }
                    }

                    setBusy(false);
                }

                @Override
                protected void onPreExecute() {

                    setBusy(true);
                }
            }.execute();
        }
    }

    @Override
    protected int getTabTitleResource() {

        return R.string.queue;
    }

    /**
     * Routes options-menu item ids to their actions. Unknown ids are ignored.
     */
    @Override
    public void onPageSelected(int itemId) {

        if (itemId == R.id.queue_select_all_item) {

            selectAll();
        } else if (itemId == R.id.queue_start_item) {

            startQueue();
        } else if (itemId == R.id.queue_stop_item) {

            stopQueue();
        } else if (itemId == R.id.queue_pause_item) {

            pauseQueue();
        } else if (itemId == R.id.queue_resume_item) {

            resumeQueue();
        } else if (itemId == R.id.queue_delete_finished_item) {

            deleteFinished();
        } else if (itemId == R.id.queue_delete_item) {

            deleteSelected();
        } else if (itemId == R.id.queue_exclude_item) {

            excludeSelected();
        } else if (itemId == R.id.queue_include_item) {

            includeSelected();
        } else if (itemId == R.id.queue_move_to_top_item) {

            moveToTop();
        } else if (itemId == R.id.queue_move_to_bottom_item) {

            moveToBottom();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        queueAdapter = new QueueAdapter();
    }

    /**
     * With a selection, shows the context menu with each action visible only where it applies.
     * Otherwise shows the queue menu and hides items based on queue contents and on the service's
     * running and paused state.
     */
    @Override
    public void populateMenu(Menu menu,MenuInflater menuInflater) {

        if(queueAdapter.hasSelection()) {

            menuInflater.inflate(R.menu.queue_context, menu);

            // Delete is hidden if any selected item is ACTIVE or FAILED.
            menu.findItem(R.id.queue_delete_item).setVisible(queueAdapter.hasSelectedState(TransferQueue.ItemState.ACTIVE) == false && queueAdapter.hasSelectedState(TransferQueue.ItemState.FAILED) == false);
            menu.findItem(R.id.queue_exclude_item).setVisible(queueAdapter.allSelectedInState(TransferQueue.ItemState.WAITING));
            menu.findItem(R.id.queue_include_item).setVisible(queueAdapter.allSelectedInState(TransferQueue.ItemState.EXCLUDED));
            menu.findItem(R.id.queue_move_to_top_item).setVisible(queueAdapter.canMoveToTop());
            menu.findItem(R.id.queue_move_to_bottom_item).setVisible(queueAdapter.canMoveToBottom());
        }
        else {

            menuInflater.inflate(R.menu.queue, menu);

            if(isEmpty()) {

                menu.findItem(R.id.queue_select_all_item).setVisible(false);
                menu.findItem(R.id.queue_start_item).setVisible(false);
                menu.findItem(R.id.queue_stop_item).setVisible(false);
                menu.findItem(R.id.queue_pause_item).setVisible(false);
                menu.findItem(R.id.queue_resume_item).setVisible(false);
                menu.findItem(R.id.queue_delete_finished_item).setVisible(false);
            }
            else {

                if(hasWaitingItems() == false) {

                    menu.findItem(R.id.queue_start_item).setVisible(false);
                }

                if(hasFinishedItems() == false) {

                    menu.findItem(R.id.queue_delete_finished_item).setVisible(false);
                }

                // A running service hides start, and shows pause or resume depending on isPaused.
                // A stopped service hides stop, pause and resume.
                if(TransferService.isRunning()) {

                    menu.findItem(R.id.queue_start_item).setVisible(false);

                    if(TransferService.isPaused()) {

                        menu.findItem(R.id.queue_pause_item).setVisible(false);
                    }
                    else {

                        menu.findItem(R.id.queue_resume_item).setVisible(false);
                    }
                }
                else {

                    menu.findItem(R.id.queue_stop_item).setVisible(false);
                    menu.findItem(R.id.queue_pause_item).setVisible(false);
                    menu.findItem(R.id.queue_resume_item).setVisible(false);
                }
            }
        }
    }

    /**
     * Restarts progress updates on return only if the service is still running. onPause always
     * stops them.
     */
    @Override
    public void onResume() {

        super.onResume();

        if(TransferService.isRunning()) {

            startProgressTimer();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        stopProgressTimer();
    }
}
