/*
 * Backs a list view with a list of Notification objects, held as given. setItems swaps the list,
 * and the adapter must then be notified before the rows show it. getView reuses a recycled row
 * when one is passed and looks up the app's label and icon through PackageManager on each call. A
 * package that is not installed gets a stock icon.
 */
package com.belrorio.notificationhistory.adapter;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.notificationhistory.R;
import com.belrorio.notificationhistory.model.Notification;
import com.belrorio.notificationhistory.util.DateHelper;

import java.util.List;

/**
 * A row per notification: the app's icon and name, the title, the text and the time.
 */
public class ListNotificationsAdapter extends BaseAdapter {

    private Activity activity;
    private List<Notification> items;

    public ListNotificationsAdapter(Activity activity, List<Notification> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setItems(List<Notification> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Notification getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The database _id serves as the row id.
        return items.get(position).get_id();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is passed; every view below is set again, so a reused
        // row keeps no old values.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_notification, parent, false);
        }
        Notification notification = getItem(position);
        PackageManager pm = activity.getPackageManager();
        ImageView iAppIcon = convertView.findViewById(R.id.iAppIcon);
        try {
            // The label is kept on the notification, where getAppName finds it.
            ApplicationInfo applicationInfo = pm.getApplicationInfo(notification.getPackageName(), 0);
            notification.setAppName(pm.getApplicationLabel(applicationInfo).toString());
            iAppIcon.setImageDrawable(pm.getApplicationIcon(applicationInfo));
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled package sets no new label, so getAppName gives any label set earlier
            // or else the package name.
            iAppIcon.setImageResource(R.mipmap.ic_info_black_48dp);
        }
        ((TextView) convertView.findViewById(R.id.tAppName)).setText(notification.getAppName());
        ((TextView) convertView.findViewById(R.id.tNotificationTitle)).setText(notification.getTitle());
        ((TextView) convertView.findViewById(R.id.tNotificationText)).setText(notification.getText());
        ((TextView) convertView.findViewById(R.id.tNotificationDate)).setText(DateHelper.getDateTime(notification.getPostTime()));
        return convertView;
    }
}
