/*
 * Backs a list view with App rows from the packages table, held as given. getView reuses recycled
 * rows, loads each icon by package name, and shows a stock icon when the package cannot be found.
 * The checkbox only mirrors status; nothing here changes status on a click.
 */
package com.belrorio.notificationhistory.adapter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.notificationhistory.R;
import com.belrorio.notificationhistory.model.App;

import java.util.List;

/**
 * A row per app: its icon, name and package, checked while it is in the blacklist (status 1).
 */
public class ListPackagesAdapter extends BaseAdapter {

    private Activity activity;
    private List<App> items;

    public ListPackagesAdapter(Activity activity, List<App> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public App getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The table's _id serves as the row id.
        return items.get(position).get_id();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_package, parent, false);
        }
        App app = getItem(position);
        ImageView iAppIcon = convertView.findViewById(R.id.iAppIcon);
        try {
            // getApplicationIcon throws NameNotFoundException for a package that is no longer
            // installed.
            iAppIcon.setImageDrawable(activity.getPackageManager().getApplicationIcon(app.getPackage_name()));
        } catch (PackageManager.NameNotFoundException e) {
            iAppIcon.setImageResource(R.mipmap.ic_info_black_48dp);
        }
        ((TextView) convertView.findViewById(R.id.tAppName)).setText(app.getApp_name());
        ((TextView) convertView.findViewById(R.id.tAppPackageName)).setText(app.getPackage_name());
        ((CheckBox) convertView.findViewById(R.id.cBlacklisted)).setChecked(app.getStatus() == 1);
        return convertView;
    }
}
