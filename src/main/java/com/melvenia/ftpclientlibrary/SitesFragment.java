/*
 * Shows the saved sites as a sorted list and turns list gestures and menu items into site actions:
 * connecting, creating, editing, cloning, deleting, clearing, exporting and importing. All site
 * data is read from and written to the application store, and after most changes the list is
 * rebuilt from the store by reloadSites, which also drops any selection. A long press starts a
 * multi-selection held in SiteAdapter. While that selection is non-empty, taps toggle entries, the
 * context menu replaces the normal one, and Back clears it. Tabs 1 and 2 are cast to the local and
 * remote browsers, used for connecting and for copying the current session. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, reloads the list when
 * IntentKeys.actionSiteEditor is broadcast.
 */
package com.melvenia.ftpclientlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public final class SitesFragment extends ProgressFragment
{
    /**
     * Kept in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver refreshReceiver;
    /**
     * Created in onCreate, so it exists before onCreateView attaches it and before any menu or
     * click handler reads it.
     */
    private SiteAdapter siteAdapter;

    /**
     * Runs on each broadcast that refreshReceiver gets from the site editor.
     */
    private void onSitesChanged()
    {
        reloadSites();
    }

    /**
     * Returns early when checkBusy(true) is true. Otherwise it asks for confirmation and, only on
     * the positive button, deletes every stored site and rebuilds the list.
     */
    private void promptClearSites()
    {
        if (checkBusy(true))
        {
            return;
        }

        showDialog(new MessageDialog(
            FileUtils.getResString(R.string.confirm),
            FileUtils.getResString(R.string.confirm_clear_sites),
            null,
            FileUtils.getResString(R.string.clear),
            FileUtils.getResString(R.string.cancel),
            null,
            new MessageDialog.ChoiceListener()
            {
                @Override
                public void onChoose(int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        ClientApplication.getInstance().getStore().deleteAllSites();
                        reloadSites();
                    }
                }
            }));
    }

    private void promptCloneSite()
    {
        if (checkBusy(true))
        {
            return;
        }

        // Uses the first selected site as the source. populateMenu shows the clone item only when
        // exactly one site is selected, so the array has one entry here.
        final String base = siteAdapter.getSelectedSites()[0].getName();
        String name = base + FileUtils.getResString(R.string.clone_suffix);

        // Finds a free default name. The first candidate is base plus clone_suffix; if that is
        // taken, clone_suffix_d is formatted with 2, then 3, and so on until siteExists is false.
        // Example: if the first two candidates are both taken, the loop stops on the candidate
        // built with 3.
        for (int i = 2; ClientApplication.getInstance().getStore().siteExists(name); ++i)
        {
            name = base + FileUtils.getString2(R.string.clone_suffix_d, i);
        }

        showDialog(new InputDialog(
            FileUtils.getResString(R.string.clone),
            null,
            name,
            FileUtils.getResString(R.string.name),
            FileUtils.getResString(R.string.clone),
            new InputDialog.InputCallback()
            {
                @Override
                public void onInput(InputDialog dialog)
                {
                    dialog.dismiss();

                    String name = dialog.getInputText();

                    // base is captured as final, so the callback copies the site that was selected
                    // when the dialog opened. If copySite returns false, an error dialog is shown
                    // instead of reloading.
                    if (ClientApplication.getInstance().getStore().copySite(base, name))
                    {
                        reloadSites();
                    }
                    else
                    {
                        showDialog(new MessageDialog(R.string.error, R.string.cannot_clone_site));
                    }
                }

                @Override
                public boolean isValid(InputDialog sender)
                {
                    String name = sender.getInputText();

                    // Rejects names with leading or trailing whitespace (" Web" differs from its
                    // trimmed form), the empty name, and any name already in the store.
                    return name.equals(name.trim()) &&
                            !name.equals("") &&
                            !ClientApplication.getInstance().getStore().siteExists(name);
                }
            }));
    }

    private void promptDeleteSites()
    {
        if (checkBusy(true))
        {
            return;
        }

        // The sorted selection is copied into an array now. A later reload or selection change
        // therefore cannot alter which sites the dialog deletes or the count its message shows.
        final Site[] selected = siteAdapter.getSelectedSitesSorted();

        showDialog(new MessageDialog(
            FileUtils.getResString(R.string.confirm),
            FileUtils.getString2(selected.length == 1 ?
                R.string.confirm_delete_site_d :
                R.string.confirm_delete_sites_d,
                selected.length),
            null,
            FileUtils.getResString(R.string.delete),
            FileUtils.getResString(R.string.cancel),
            null,
            new MessageDialog.ChoiceListener()
            {
                @Override
                public void onChoose(int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // All deletions run in one store transaction. setTransactionSuccessful is
                        // reached only if every deleteSite call returns without throwing, and
                        // endTransaction in finally always closes the transaction, so an exception
                        // midway leaves it unmarked.
                        ClientApplication.getInstance().getStore().beginTransaction();

                        try
                        {
                            for (Site site : selected)
                            {
                                ClientApplication.getInstance().getStore().deleteSite(site.getName());
                            }

                            ClientApplication.getInstance().getStore().setTransactionSuccessful();
                        }
                        finally
                        {
                            ClientApplication.getInstance().getStore().endTransaction();
                        }

                        reloadSites();
                    }
                }
            }));
    }

    /**
     * Opens the site editor for the single selected site. Nothing happens if the activity or the
     * remote tab is missing.
     */
    private void editSite()
    {
        if (checkBusy(true))
        {
            return;
        }

        MainActivity activity = getMainActivity();
        if (activity != null)
        {
            RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);
            if (remote != null)
            {
                Site site = siteAdapter.getSelectedSites()[0];

                Intent intent = new Intent(activity, SiteEditorActivity.class);
                intent.putExtra(IntentKeys.extraName, site.getName());
                // extraConnected is true only when the remote tab is connected and its current
                // site has the same name as the site being edited.
                intent.putExtra(
                    IntentKeys.extraConnected,
                    remote.isConnected() &&
                        remote.getSite().getName().equals(site.getName()));
                startActivity(intent);
            }
        }
    }

    private void promptExportSites()
    {
        if (checkBusy(true))
        {
            return;
        }

        // The message shows the backup folder, and the suggested file name has the form
        // sites-<timestamp>.gz. Only input accepted by FileUtils.isValidFileName passes
        // validation.
        showDialog(new InputDialog(
            FileUtils.getResString(R.string.export),
            FileUtils.getString2(R.string.folder_s, FileUtils.getBackupDirectory()),
            "sites-" + FileUtils.getTimestampForFile() + ".gz",
            FileUtils.getResString(R.string.file_name),
            FileUtils.getResString(R.string.export),
            new InputDialog.InputCallback()
            {
                @Override
                public void onInput(InputDialog dialog)
                {
                    dialog.dismiss();

                    exportSites(dialog.getInputText());
                }

                @Override
                public boolean isValid(InputDialog sender)
                {
                    return FileUtils.isValidFileName(sender.getInputText());
                }
            }));
    }

    private void promptImportSites()
    {
        if (checkBusy(true))
        {
            return;
        }

        // The result of mkdirs is ignored because it is also false when the folder already exists.
        // If the folder cannot be listed, listFiles returns null, which the null check below
        // covers.
        final File dir = new File(FileUtils.getBackupDirectory());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        File[] files = dir.listFiles();

        final ArrayList<String> names = new ArrayList<>();

        if (files != null)
        {
            // Newest first: comparing f2 against f1 reverses the natural order of lastModified, so
            // a later-modified file sorts earlier.
            Arrays.sort(files, new Comparator<File>()
            {
                @Override
                public int compare(File f1, File f2)
                {
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

            // Subfolders are skipped, so the index of each entry in names matches its row in the
            // choice dialog.
            for (File file : files)
            {
                if (file.isFile())
                {
                    names.add(file.getName());
                }
            }
        }

        // With no files to offer, an error dialog naming the folder path is shown instead of the
        // list.
        if (names.size() == 0)
        {
            showDialog(new MessageDialog(
                R.string.error,
                FileUtils.getString2(R.string.no_export_data_s, dir.getPath())));
        }
        else
        {
            showDialog(new MessageDialog(
                FileUtils.getResString(R.string.import_),
                null,
                names.toArray(new String[names.size()]),
                null,
                FileUtils.getResString(R.string.cancel),
                null,
                new MessageDialog.ChoiceListener()
                {
                    @Override
                    public void onChoose(int which)
                    {
                        // which >= 0 is treated as the index of a listed file, and that file's
                        // full path is imported. Negative values import nothing.
                        if (which >= 0)
                        {
                            importSites(FileUtils.joinPath(dir.getPath(), names.get(which)));
                        }
                    }
                }));
        }
    }

    /**
     * Shows the backup folder in the local tab. This checks the local tab's busy state, not this
     * fragment's. The folder is created first so that openPath has something to open. When
     * openPath reports success, sync is disabled on the remote tab if that tab exists.
     */
    private void openBackupManager()
    {
        MainActivity activity = getMainActivity();
        if (activity == null)
        {
            return;
        }

        final LocalBrowserFragment local = (LocalBrowserFragment) getTab(1);
        if (local == null || local.checkBusy(true))
        {
            return;
        }

        File dir = new File(FileUtils.getBackupDirectory());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        activity.selectTab(1);

        local.openPath(dir.getPath(), new BrowserFragment.BoolCallback()
        {
            @Override
            public void onResult(boolean result)
            {
                // getMainActivity is checked again in case the fragment is no longer attached when
                // the result arrives.
                if (result && getMainActivity() != null)
                {
                    RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);
                    if (remote != null)
                    {
                        remote.disableSync();
                    }
                }
            }
        });
    }

    private void newSiteFromSession()
    {
        if (checkBusy(true))
        {
            return;
        }

        RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);
        LocalBrowserFragment local = (LocalBrowserFragment) getTab(1);

        if (remote == null || local == null)
        {
            return;
        }

        // Works on a copy, so the setters below leave the remote tab's own Site unchanged. The
        // name is cleared and both folders are set to the current local and remote paths.
        Site site = new Site(remote.getSite());
        site.setName("");
        site.setLocalPath(local.getCurrentPath());
        site.setInitialDirectory(remote.getCurrentPath());

        Intent intent = new Intent(getMainActivity(), SiteEditorActivity.class);
        intent.putExtra(IntentKeys.extraName, "");
        // Site implements both Parcelable and Serializable, so without this cast the putExtra call
        // would be ambiguous. The cast picks the Parcelable overload, which goes through
        // writeToParcel.
        intent.putExtra(IntentKeys.extraSite, (Parcelable) site);
        startActivity(intent);
    }

    private void newSite()
    {
        if (checkBusy(true))
        {
            return;
        }

        // An empty extraName with no site extra is what newSiteFromSession sends too, but that
        // method also adds a prefilled site.
        Intent intent = new Intent(getMainActivity(), SiteEditorActivity.class);
        intent.putExtra(IntentKeys.extraName, "");
        startActivity(intent);
    }

    /**
     * The adapter reload also clears the selection and refreshes the menu.
     */
    private void reloadSites()
    {
        siteAdapter.reload();

        refreshOptionsMenu();
    }

    /**
     * Used by SiteAdapter after selection changes so that populateMenu runs again.
     */
    private void refreshMenu()
    {
        refreshOptionsMenu();
    }

    private void exportSites(String fileName)
    {
        String backupDir = FileUtils.getBackupDirectory();
        File dir = new File(backupDir);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        // The store returns null or -1 on failure; otherwise it returns the number of sites exported.
        Integer count = ClientApplication.getInstance().getStore().exportSites(FileUtils.joinPath(backupDir, fileName));
        // Runs on the calling thread, unlike importSites, which uses a BackgroundTask.
        if (count != null && count >= 0)
        {
            showMessage(
                FileUtils.getQuantityString2(R.plurals.sites_exported_d, count, count),
                Snackbar.LENGTH_LONG
            );
        }
        else
        {
            showDialog(new MessageDialog(R.string.error, R.string.export_failed));
        }
    }

    private void importSites(final String path)
    {
        new BackgroundTask()
        {
            // Set in doInBackground and read in onPostExecute.
            Pair<Integer, Integer> result;

            @Override
            protected void doInBackground()
            {
                result = ClientApplication.getInstance().getStore().importSites(new File(path));
            }

            @Override
            protected void onPostExecute()
            {
                // Reloads only when result.first is positive, so an import that adds nothing keeps
                // the current list and selection.
                if (result.first > 0)
                {
                    reloadSites();
                }

                // Busy is cleared only after the reload, so checkBusy-guarded actions stay blocked
                // until the list is current.
                setBusy(false);

                // The message includes both counts, and its plural word is chosen by
                // result.second.
                showMessage(
                    FileUtils.getString2(
                        R.string.imported_d_d_s,
                        String.valueOf(result.first),
                        String.valueOf(result.second),
                        FileUtils.getQuantityString2(R.plurals.sites, result.second)
                    ),
                    Snackbar.LENGTH_LONG);
            }

            @Override
            protected void onPreExecute()
            {
                // Marks the fragment busy before the store work starts.
                setBusy(true);
            }
        }.execute();
    }

    public boolean isListEmpty()
    {
        return siteAdapter.getCount() == 0;
    }

    /**
     * When a selection exists, clears it and returns true to consume the Back press; otherwise
     * returns false so Back is handled elsewhere.
     */
    @Override
    public boolean onBackPressed()
    {
        if (siteAdapter.selectedSites.size() > 0)
        {
            siteAdapter.clearSelection();
            refreshMenu();

            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.sites, container, false);

        ListView listView = (ListView) view.findViewById(R.id.list_view);
        setEmptyText(listView, R.string.no_sites);
        listView.setAdapter(siteAdapter);
        // Fills the list from the store as soon as the adapter is attached.
        siteAdapter.reload();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onUserInteraction();

                Site selectedSite = siteAdapter.getSite(position);

                // While a selection exists, a tap toggles the entry instead of connecting.
                if (siteAdapter.hasSelection())
                {
                    siteAdapter.toggleSite(selectedSite);
                }
                else
                {
                    // Fetches the site again from the store by name rather than passing the list's
                    // instance; connectSite can change the charset of the object it receives.
                    Site site = ClientApplication.getInstance().getStore().getSite(selectedSite.getName());
                    openSite(site);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                onUserInteraction();

                Site selectedSite = siteAdapter.getSite(position);

                // A long press deselects the entry while a selection exists and starts a selection
                // otherwise. Returning true consumes the event, so no tap is reported for the same
                // touch.
                if (siteAdapter.hasSelection())
                {
                    siteAdapter.deselectSite(selectedSite);
                }
                else
                {
                    siteAdapter.selectSite(selectedSite);
                }

                return true;
            }
        });

        registerWithMainActivity();

        return view;
    }

    @Override
    public void onEvent(MainActivity activity, AppSettings settings)
    {
        // Both tips are offered each time; each one checks its own preference.
        showAppMenuTip(activity, settings);
        showNewSiteTip(activity, settings);
    }

    public void openSite(Site site)
    {
        // Connects without forcing the credentials dialog.
        connectSite(site, false);
    }

    public void connectSite(final Site site, boolean forceDialog)
    {
        if (checkBusy(true))
        {
            return;
        }

        final RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);

        if (remote == null || remote.checkBusy(true))
        {
            return;
        }

        // The existing connection is dropped before the handler check. Even a site whose protocol
        // has no handler therefore leaves the remote tab disconnected.
        if (remote.isConnected())
        {
            remote.disconnectQuietly();
        }

        if (!site.getProtocol().hasHandler())
        {
            // With no handler, no connection is made; this screen is bound to the application
            // instead.
            ClientApplication.getInstance().bindScreen(this);
            return;
        }

        // Any charset name missing from Charset.availableCharsets() is replaced with ISO-8859-1 on
        // the passed Site itself. Example: a name not installed on the device reaches setSite as
        // ISO-8859-1.
        if (!Charset.availableCharsets().containsKey(site.getCharset()))
        {
            site.setCharset("ISO-8859-1");
        }

        // Connects directly unless forceDialog is set or the site always prompts for credentials.
        // Otherwise a username must be set or the protocol must not be readable; if not, the
        // credentials dialog is shown first.
        if (!forceDialog && !site.isAlwaysPromptForCredentials() &&
                (!site.getUsername().equals("") ||
                    !site.getProtocol().isReadable()))
        {
            remote.setSite(site);
        }
        else
        {
            // The confirm callback connects the same final Site object that was given to the
            // dialog.
            showDialog(new CredentialsDialog(site, new CredentialsDialog.ConfirmCallback()
            {
                @Override
                public void confirm()
                {
                    remote.setSite(site);
                }
            }));
        }
    }

    @Override
    protected int getTabTitleResource()
    {
        return R.string.sites;
    }

    @Override
    public void onPageSelected(int itemId)
    {
        // Dispatches by menu item id. Ids not listed here are ignored.
        if (itemId == R.id.sites_new_site_item)
        {
            newSite();
        }
        else if (itemId == R.id.sites_clear_item)
        {
            promptClearSites();
        }
        else if (itemId == R.id.sites_export_item)
        {
            promptExportSites();
        }
        else if (itemId == R.id.sites_import_item)
        {
            promptImportSites();
        }
        else if (itemId == R.id.sites_manage_backups_item)
        {
            openBackupManager();
        }
        else if (itemId == R.id.sites_new_from_session_item)
        {
            newSiteFromSession();
        }
        else if (itemId == R.id.sites_edit_item)
        {
            editSite();
        }
        else if (itemId == R.id.sites_clone_item)
        {
            promptCloneSite();
        }
        else if (itemId == R.id.sites_delete_item)
        {
            promptDeleteSites();
        }
    }

    /**
     * Schedules the new-site tip only while its preference is false, and returns true exactly when
     * the tip was scheduled.
     */
    public boolean showNewSiteTip(final MainActivity activity, AppSettings settings)
    {
        final String pref = FileUtils.getResString(R.string.tip_new_site);

        if (!settings.getBooleanPreference(pref))
        {
            activity.showShowcaseDelayed(new ViewProvider()
            {
                @Override
                public View getView()
                {
                    // The target is given only when the activity is locked but not ready,
                    // confirmLeave is true and nothing is selected; otherwise null is returned.
                    if (!isMainActivityLocked() ||
                        isMainActivityReady() ||
                        !confirmLeave() ||
                        siteAdapter.hasSelection())
                    {
                        return null;
                    }

                    return activity.findViewById(R.id.sites_new_site_item);
                }
            }, pref, R.string.tip_new_site_text, 500);

            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.siteAdapter = new SiteAdapter();

        this.refreshReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onSitesChanged();
            }
        };

        // Listens only for IntentKeys.actionSiteEditor on the local broadcast manager; onDestroy
        // removes this registration.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
            refreshReceiver,
            new IntentFilter(IntentKeys.actionSiteEditor));
    }

    @Override
    public void populateMenu(Menu menu, MenuInflater menuInflater)
    {
        // A selection switches to the context menu, and its edit and clone items are hidden unless
        // exactly one site is selected.
        if (siteAdapter.hasSelection())
        {
            menuInflater.inflate(R.menu.sites_context, menu);

            if (siteAdapter.getSelectedCount() != 1)
            {
                menu.findItem(R.id.sites_edit_item).setVisible(false);
                menu.findItem(R.id.sites_clone_item).setVisible(false);
            }
        }
        else
        {
            menuInflater.inflate(R.menu.sites, menu);

            // An empty list hides export and clear.
            if (isListEmpty())
            {
                menu.findItem(R.id.sites_export_item).setVisible(false);
                menu.findItem(R.id.sites_clear_item).setVisible(false);
            }

            RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);

            // Creating a site from the session needs a connected remote tab, so the item is hidden
            // when the tab is missing or not connected.
            if (remote == null || !remote.isConnected())
            {
                menu.findItem(R.id.sites_new_from_session_item).setVisible(false);
            }
        }
    }

    /**
     * Same scheduling rules as showNewSiteTip, but without the selection check. The target is the
     * toolbar's child at index 1.
     */
    public boolean showAppMenuTip(final MainActivity activity, AppSettings settings)
    {
        final String pref = FileUtils.getResString(R.string.tip_app_menu);

        if (!settings.getBooleanPreference(pref))
        {
            activity.showShowcaseDelayed(new ViewProvider()
            {
                @Override
                public View getView()
                {
                    if (!isMainActivityLocked() ||
                            isMainActivityReady() ||
                            !confirmLeave())
                    {
                        return null;
                    }

                    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                    return toolbar.getChildAt(1);
                }
            }, pref, R.string.tip_app_menu_text, 500);

            return true;
        }

        return false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registration in onCreate so that the receiver does not outlive the
        // fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    /**
     * Backs the list with sites, sorted by FileUtils.sortSites, and tracks the selection in
     * selectedSites. contains and remove use Site.equals, so an entry matches any Site with the
     * same field values. Every change notifies the list, and selection changes also refresh the
     * menu.
     */
    private class SiteAdapter extends BaseAdapter
    {
        final ArrayList<Site> sites = new ArrayList<>();
        final ArrayList<Site> selectedSites = new ArrayList<>();

        public Site getSite(int index)
        {
            return sites.get(index);
        }

        void clearSelection()
        {
            selectedSites.clear();
            notifyDataSetChanged();
        }

        void selectSite(Site site)
        {
            // Adding a site that is already selected does nothing, so no duplicate entry is added.
            if (!selectedSites.contains(site))
            {
                selectedSites.add(site);
                notifyDataSetChanged();
                refreshMenu();
            }
        }

        void deselectSite(Site site)
        {
            FileUtils.syncCollectionMembership(sites, selectedSites, site);
            notifyDataSetChanged();
            refreshMenu();
        }

        Site[] getSelectedSites()
        {
            return selectedSites.toArray(new Site[selectedSites.size()]);
        }

        void toggleSite(Site site)
        {
            // Toggling twice returns the selection to its earlier contents, though a re-added site
            // moves to the end of the list.
            if (selectedSites.contains(site))
            {
                selectedSites.remove(site);
            }
            else
            {
                selectedSites.add(site);
            }

            notifyDataSetChanged();
            refreshMenu();
        }

        Site[] getSelectedSitesSorted()
        {
            // Sorts a fresh array, so the order of selectedSites itself is left unchanged.
            Site[] selected = getSelectedSites();
            FileUtils.sortSites(selected);
            return selected;
        }

        int getSelectedCount()
        {
            return selectedSites.size();
        }

        boolean hasSelection()
        {
            return getSelectedCount() > 0;
        }

        void reload()
        {
            // Clearing the selection here keeps it from pointing at Site instances that are no
            // longer in the list. A null result from the store leaves the list empty.
            sites.clear();
            selectedSites.clear();
            Site[] data = ClientApplication.getInstance().getStore().getSites();
            if (data != null)
            {
                FileUtils.sortSites(data);
                Collections.addAll(sites, data);
            }
            notifyDataSetChanged();
            refreshMenu();
        }

        @Override
        public int getCount()
        {
            return sites.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getSite(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the row position, so it changes whenever sorting or a reload moves a site.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageView imageView;

            // A recycled row already has its click listener, so only the image view is looked up
            // again.
            if (convertView != null)
            {
                imageView = (ImageView) convertView.findViewById(R.id.image_view);
            }
            else
            {
                MainActivity activity = getMainActivity();
                if (activity == null)
                {
                    // Inflating a row needs the activity's layout inflater, so without an activity
                    // this throws.
                    throw new RuntimeException();
                }

                convertView = activity.getLayoutInflater().inflate(
                    R.layout.sites_item,
                    parent,
                    false);

                imageView = (ImageView) convertView.findViewById(R.id.image_view);
                // Attached once per inflated row. It reads the site from the view tag at click
                // time because recycling rebinds the row to other positions.
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        toggleSite((Site)view.getTag());
                    }
                });
            }

            Site site = sites.get(position);

            TextView txtName = (TextView) convertView.findViewById(R.id.name_text_view);
            txtName.setText(site.getName());

            TextView txtDescription = (TextView) convertView.findViewById(R.id.description_text_view);
            txtDescription.setText(FileUtils.describeConnection(site));

            // Updated on every bind, so the tap handler always sees the site now shown in this
            // row.
            imageView.setTag(site);

            // The activated state marks selected rows, using the same Site.equals match as the
            // selection list.
            convertView.setActivated(selectedSites.contains(site));

            return convertView;
        }
    }
}
