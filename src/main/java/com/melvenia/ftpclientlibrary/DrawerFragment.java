/*
 * Shows the navigation drawer as a list built from a menu resource, where each row is one menu
 * item and tapping it hands that item to the main activity. onCreate builds the adapter, which
 * inflates the menu into a standalone MenuBuilder created with the main activity as its context.
 * onCreateView binds that adapter to the list and wires the back button to reapply the activity
 * theme. refreshMenu rebuilds the menu and redraws the rows.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public final class DrawerFragment extends BaseMainFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated against the container passed in without attaching to it, and
        // the inflated view is returned.
        View view = inflater.inflate(
                R.layout.drawer, container, false);
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                runOnMainActivity(new MainActivityCallback() {
                    @Override
                    public void onMainActivity(MainActivity mainActivity) {
                        mainActivity.applyTheme();
                    }
                }, false);
            }
        });
        ListView list = (ListView) view.findViewById(R.id.list_view);
        // The adapter is created in onCreate(), so onCreate() must have run before this point or the list gets a
        // null adapter.
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                runOnMainActivity(new MainActivityCallback() {
                    @Override
                    public void onMainActivity(MainActivity mainActivity) {
                        // The item is read back from the adapter by position, so the activity
                        // receives the same MenuItem the row was drawn from.
                        mainActivity.openDrawerWithItem((MenuItem)(parent.getAdapter().getItem(position)));
                    }
                }, false);
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The main activity must already be reachable here, because the adapter constructor throws
        // a RuntimeException when getMainActivity returns null.
        adapter = new DrawerMenuAdapter();
        setHasOptionsMenu(true);
    }

    private DrawerMenuAdapter adapter;

    private class DrawerMenuAdapter extends BaseAdapter {
        /**
         * Built once per adapter and refilled in place by loadMenu, so row positions always index
         * into its current items.
         */
        final Menu menu;
        
        DrawerMenuAdapter() {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity == null) {
                throw new RuntimeException();
            }
            menu = new MenuBuilder(mainActivity);
            loadMenu();
        }
        
        void loadMenu() {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity == null) {
                throw new RuntimeException();
            }
            // Clearing first makes loadMenu repeatable; without it each reload would inflate
            // another copy of every drawer item and double the row count.
            menu.clear();
            mainActivity.getMenuInflater().inflate(R.menu.drawer, menu);
            
            // The SD-card setup item is disabled below SDK 21, and on newer levels when no SD-card
            // paths are stored and no removable storage is found. For example, SDK 23 with null
            // paths and no removable storage disables it, while SDK 23 with stored paths leaves it
            // enabled.
            if (FileUtils.isSdkBelow(21) || (ClientApplication.getInstance().getSettings().getSdCardPaths() == null && !FileUtils.hasRemovableStorage())) {
                menu.findItem(R.id.drawer_set_up_sd_card_item).setEnabled(false);
            }
        }

        void reload() {
            loadMenu();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return menu.size();
        }

        @Override
        public Object getItem(int position) {
            return menu.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MainActivity mainActivity = getMainActivity();
            if (convertView == null) {
                if (mainActivity != null) {
                    convertView = mainActivity.getLayoutInflater().inflate(R.layout.drawer_item, null);
                } else {
                    throw new RuntimeException();
                }
            }
            MenuItem item = menu.getItem(position);
            ((ImageView)convertView.findViewById(R.id.image_view)).setImageDrawable(item.getIcon());
            // Disabled items are dimmed with the theme's disabledAlpha rather than removed, so
            // they keep their position in the list.
            convertView.findViewById(R.id.image_view).setAlpha(item.isEnabled() ? 1.f : FileUtils.getThemeFloat(mainActivity, android.R.attr.disabledAlpha));
            ((TextView)convertView.findViewById(R.id.text_view)).setText(item.getTitle());
            convertView.findViewById(R.id.text_view).setEnabled(item.isEnabled());
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning the item's enabled flag makes the list treat disabled rows as unclickable,
            // so the item click listener only receives enabled items.
            return menu.getItem(position).isEnabled();
        }
    }

    public void refreshMenu() {
        // Depends on onCreate having created the adapter.
        adapter.reload();
    }
}
