/*
 * Lets the user pick a saved site and returns a launcher-shortcut description for it as the
 * activity result. Site names are listed in natural order. Tapping one builds the shortcut's
 * intent, label and icon, sets them as the result and finishes the activity.
 */
package com.melvenia.ftpclientpro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvenia.ftpclientlibrary.BaseActivity;
import com.melvenia.ftpclientlibrary.ClientApplication;
import com.melvenia.ftpclientlibrary.FileUtils;
import com.melvenia.ftpclientlibrary.NaturalOrderComparator;

import java.util.Arrays;

public final class ShortcutCreatorActivity extends BaseActivity {

    private Bitmap loadLauncherIcon() {
        // Requests the icon at the density the launcher uses for large icons; the cast requires
        // the mipmap to load as a BitmapDrawable.
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        return ((BitmapDrawable) getResources().getDrawableForDensity(R.mipmap.ic_launcher, activityManager.getLauncherLargeIconDensity())).getBitmap();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.choose_site);
        setContentView(R.layout.shortcut_creator);

        final String[] sites = ClientApplication.getInstance().getStore().getSiteNames();

        // Sorted once here; the adapter and the click handler index this same array, so positions
        // agree.
        Arrays.sort(sites, new NaturalOrderComparator());

        final ListView listView = (ListView) findViewById(R.id.list_view);

        // The layout must contain list_view; otherwise creation fails at once.
        if (listView == null) {
            throw new RuntimeException();
        }

        // An empty site list shows the no_sites text instead of a blank view.
        FileUtils.setEmptyText(this, listView, R.string.no_sites);

        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return sites.length;
            }

            @Override
            public Object getItem(final int position) {
                return sites[position];
            }

            @Override
            public long getItemId(final int position) {
                // The position serves as the id, since names have no other key.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                // A row is inflated only when there is no recycled view to reuse.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.shortcut_creator_item, parent, false);
                }

                final TextView textView = (TextView) convertView.findViewById(R.id.text_view);

                textView.setText(sites[position]);

                return convertView;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The label is the site name, " - " and the product name, e.g. "home - " followed
                // by the app name.
                final String siteName = sites[position];
                final Bitmap bitmap = loadLauncherIcon();
                // The shortcut opens a view intent whose URI is the package name, a colon and the
                // site name (encoded, so '#' or '?' stay part of it), which resolveFileSource parses
                // back into the site name.
                final Intent intent = new Intent()
                        .putExtra(Intent.EXTRA_SHORTCUT_INTENT, (new Intent(Intent.ACTION_VIEW, Uri.fromParts(getPackageName(), siteName, null))))
                        .putExtra(Intent.EXTRA_SHORTCUT_NAME, siteName + " - " + ClientApplication.getInstance().getProductName())
                        .putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

                // The caller gets the shortcut description as this result, and finishing returns
                // to it at once.
                setResult(RESULT_OK, intent);

                finish();
            }
        });
    }
}
