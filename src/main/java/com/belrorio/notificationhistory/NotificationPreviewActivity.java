/*
 * Shows one stored notification that arrives in the launching intent as a serialized Notification.
 * It fills views with the app info, the texts, the date and the large icon, and builds a
 * plain-text summary for sharing or copying. onCreate sets up the toolbar, resolves a default icon
 * and opens a NotificationDAO, then binds views and click listeners in initViews, fills them in
 * loadViews and sets up the banner ad unless the user is premium. notificationSummary is built up
 * during loadViews and read later by the share and copy buttons. The delete menu item asks for
 * confirmation, removes the row through the DAO, sets the list's dataChanged flag and closes the
 * screen.
 */
package com.belrorio.notificationhistory;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.notificationhistory.dao.NotificationDAO;
import com.belrorio.notificationhistory.model.Notification;
import com.belrorio.notificationhistory.util.AdsHelper;
import com.belrorio.notificationhistory.util.DateHelper;
import com.belrorio.notificationhistory.util.Globals;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Implements ActivityDynamics for releaseResources and handles the clicks of all four image
 * buttons itself through onClick.
 */
public class NotificationPreviewActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {

    public final static String TAG = "NotificationPreviewActivity";

    private Toolbar tTopBar;
    private ImageView iAppIcon;
    private TextView tAppName;
    private TextView tAppPackageName;
    private ImageButton lOpenAppLink, lOpenApp;
    private ImageView iNotificationLargeIcon;
    private TextView tNotificationTitle;
    private TextView tNotificationText;
    private TextView tNotificationTextLines;
    private TextView tNotificationSubText;
    private TextView tNotificationTickerText;
    private ImageButton lShareNotificationSummaryText;
    private ImageButton lCopyNotificationSummaryText;
    private TextView tNotificationDate;
    private TextView tNotificationTimeAgo;

    /**
     * Null when the intent carried no extras; deleteNotification returns early in that case.
     */
    private Notification notification;
    /**
     * Starts empty and grows only inside loadViews, so share and copy send whatever was gathered
     * before the fill ended.
     */
    private String notificationSummary = "";

    Resources res;
    private PackageManager pm;
    private Activity activity;
    /**
     * Resource id looked up by name with getIdentifier, which gives 0 when no such resource
     * exists; shown when the stored notification has no large icon bytes.
     */
    private int notificationIconDefault;

    /**
     * Stays null for premium users, and also when initialization throws before the lookup, so the
     * pause, resume and destroy calls then skip the ad.
     */
    private AdView mAdView;

    private NotificationDAO mNotificationDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_preview);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar set just above is now the action bar, and its up arrow arrives as
        // android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();
        pm = getPackageManager();

        notificationIconDefault = res.getIdentifier("com.belrorio.notificationhistory:mipmap/ic_info_black_48dp", null, null);

        mNotificationDao = new NotificationDAO(this);

        // Views must be bound before loadViews writes into them.
        initViews();

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            notification = (Notification) intent.getSerializableExtra(ListNotificationsActivity.EXTRA_NOTIFICATION);
        }

        loadViews();

        // Initialize AdMob
        boolean isPersonalizedAds = AdsHelper.isPersonalizedAds(activity);
        initAds(isPersonalizedAds);
    }

    /**
     * Premium users get the ad view hidden and mAdView left unset. Everyone else gets the SDK
     * initialized with an empty completion callback and a request built from the personalized-ads
     * choice. Any exception during setup is printed, and the screen then works without an ad.
     */
    public void initAds(boolean isPersonalizedAds) {
        if (Globals.isPremiumUser(activity)) {
            AdView adView = findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        } else {
            try {
                // Initialize the Mobile Ads SDK.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

                // Initialize Ads
                mAdView = findViewById(R.id.adView);
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = AdsHelper.getAdRequest(isPersonalizedAds);
                mAdView.loadAd(adRequest);

            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Closes the NotificationDAO opened in onCreate, after the ad has been destroyed.
        releaseResources();
    }

    private void initViews() {
        iAppIcon = findViewById(R.id.iAppIcon);
        tAppName = findViewById(R.id.tAppName);
        tAppPackageName = findViewById(R.id.tAppPackageName);
        lOpenApp = findViewById(R.id.lOpenApp);
        lOpenApp.setOnClickListener(this);
        lOpenAppLink = findViewById(R.id.lOpenAppLink);
        lOpenAppLink.setOnClickListener(this);
        iNotificationLargeIcon = findViewById(R.id.iNotificationLargeIcon);
        tNotificationTitle = findViewById(R.id.tNotificationTitle);
        tNotificationText = findViewById(R.id.tNotificationText);
        tNotificationTextLines = findViewById(R.id.tNotificationTextLines);
        tNotificationSubText = findViewById(R.id.tNotificationSubText);
        tNotificationTickerText = findViewById(R.id.tNotificationTickerText);
        lShareNotificationSummaryText = findViewById(R.id.lShareNotificationSummaryText);
        lShareNotificationSummaryText.setOnClickListener(this);
        lCopyNotificationSummaryText = findViewById(R.id.lCopyNotificationSummaryText);
        lCopyNotificationSummaryText.setOnClickListener(this);
        tNotificationDate = findViewById(R.id.tNotificationDate);
        tNotificationTimeAgo = findViewById(R.id.tNotificationTimeAgo);
    }

    /**
     * Each section sets its view text. Only when Globals.isValidValue accepts the value does it
     * append it to notificationSummary and make the view visible. Header fields are joined with
     * one newline and body fields with a blank line, so app Mail, package com.example.mail and
     * title Hi give Mail\ncom.example.mail\n\nHi. The app name, package, app icon and large icon
     * sections catch their own exceptions, so a package that getApplicationInfo cannot find does
     * not stop the rest. Any other exception ends the fill.
     */
    private void loadViews() {
        try {
            // App name
            try {
                String packageName = notification.getPackageName();
                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
                String appName = pm.getApplicationLabel(applicationInfo).toString();
                tAppName.setText(appName);
                if (Globals.isValidValue(appName)) {
                    notificationSummary = getPreviousText(notificationSummary, "\n") + appName;
                    tAppName.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {}

            // Package name
            try {
                String packageName = notification.getPackageName();
                tAppPackageName.setText(packageName);
                if (Globals.isValidValue(packageName)) {
                    notificationSummary = getPreviousText(notificationSummary, "\n") + packageName;
                    tAppPackageName.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {}

            // App icon
            try {
                Drawable appIcon = pm.getApplicationIcon(notification.getPackageName());
                iAppIcon.setImageDrawable(appIcon);
            }catch (Exception e) {}

            // Notification date
            String notificationDate = "";
            // A post time of 0 or less leaves the date empty, so the date view is not made visible
            // and nothing is added to the summary.
            if (notification.getPostTime() > 0) {
                notificationDate = DateHelper.getDateTime(notification.getPostTime());
            }
            tNotificationDate.setText(notificationDate);
            if (Globals.isValidValue(notificationDate)) {
                notificationSummary = getPreviousText(notificationSummary, "\n") + notificationDate;
                tNotificationDate.setVisibility(View.VISIBLE);
            }

            // Notification title
            tNotificationTitle.setText(notification.getTitle());
            if (Globals.isValidValue(notification.getTitle())) {
                notificationSummary = getPreviousText(notificationSummary, "\n\n") + notification.getTitle();
                tNotificationTitle.setVisibility(View.VISIBLE);
            }

            // Notification text
            tNotificationText.setText(notification.getText());
            if (Globals.isValidValue(notification.getText())) {
                notificationSummary = getPreviousText(notificationSummary, "\n\n") + notification.getText();
                tNotificationText.setVisibility(View.VISIBLE);
            }

            // Notification textLines
            tNotificationTextLines.setText(notification.getTextLines());
            if (Globals.isValidValue(notification.getTextLines())) {
                notificationSummary = getPreviousText(notificationSummary, "\n\n") + notification.getTextLines();
                tNotificationTextLines.setVisibility(View.VISIBLE);
            }

            // Notification sub text
            tNotificationSubText.setText(notification.getSubText());
            if (Globals.isValidValue(notification.getSubText())) {
                notificationSummary = getPreviousText(notificationSummary, "\n\n") + notification.getSubText();
                tNotificationSubText.setVisibility(View.VISIBLE);
            }

            // Notification ticker text
            tNotificationTickerText.setText(notification.getTickerText());
            if (Globals.isValidValue(notification.getTickerText())) {
                notificationSummary = getPreviousText(notificationSummary, "\n\n") + notification.getTickerText();
                tNotificationTickerText.setVisibility(View.VISIBLE);
            }

            // Notification large icon
            try {
                byte[] notificationIcon = notification.getLargeIcon();
                // Stored bytes are decoded back into a bitmap; without bytes the default mipmap
                // resolved in onCreate is used.
                if (notificationIcon != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(notificationIcon, 0, notificationIcon.length);
                    iNotificationLargeIcon.setImageBitmap(bitmap);
                } else {
                    iNotificationLargeIcon.setImageResource(notificationIconDefault);
                }
            }catch (Exception e) {}

            // Time ago
            tNotificationTimeAgo.setText(DateHelper.getTimeAgo(notification.getPostTime()));
            tNotificationTimeAgo.setTextColor(getTimeAgoTextColor(notification.getPostTime()));
            // The relative time and its color are still computed for a zero post time, but the
            // view is hidden in that case.
            tNotificationTimeAgo.setVisibility(notification.getPostTime() > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Returns text plus separator when text is valid and an empty string otherwise, so the first
     * piece of the summary gets no leading separator. For example ("", "\n") gives "" and ("Mail",
     * "\n\n") gives "Mail\n\n".
     */
    public String getPreviousText(String text, String separator) {
        String result;
        if (Globals.isValidValue(text)) {
            result = text + separator;
        } else {
            result = "";
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_notification_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.deleteTemplate:
                showDialogConfirmation(new Runnable() {
                    public void run() { deleteNotification(); }
                }, res.getString(R.string.delete), res.getString(R.string.delete_notification_confirmation));
                break;
        }
        return false;
    }

    /* Implements ActivityDynamics */
    @Override
    public void releaseResources() {
        mNotificationDao.close();
    }
    /* End implements ActivityDynamics */

    /* Implements View.OnClickListener */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.lOpenAppLink:
                Globals.startExternalActivity("market://details?id="+notification.getPackageName(), Intent.ACTION_VIEW, activity);
                break;
            case R.id.lOpenApp:
                Globals.openApp(activity, notification.getPackageName());
                break;
            case R.id.lShareNotificationSummaryText:
                Globals.startExternalActivity(notificationSummary, activity);
                break;
            case R.id.lCopyNotificationSummaryText:
                Globals.copyToClipboard(notificationSummary, activity);
                break;
        }
    }
    /* End implements View.OnClickListener */

    private void deleteNotification() {
        // Without a notification there is nothing to delete, and the screen stays open.
        if (notification == null) { return; }

        mNotificationDao.deleteNotification(notification);
        // Static flag on ListNotificationsActivity, set before finishing so that class can see the
        // stored rows changed.
        ListNotificationsActivity.dataChanged = true;
        finish();
    }

    /**
     * Uses colorPrimary when DateHelper.isToday accepts the post time and blue_grey_300 otherwise.
     * If the lookup throws, 0 is returned and used as the text color.
     */
    public int getTimeAgoTextColor(long postTime) {
        int colorResult = 0;
        try {
            boolean isToday = DateHelper.isToday(postTime);
            if (isToday) {
                colorResult = res.getColor(R.color.colorPrimary);
            } else {
                colorResult = res.getColor(R.color.blue_grey_300);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return colorResult;
    }

    /**
     * Yes runs the callback, which may already finish the activity, and then dismisses. No sits in
     * the neutral slot and only dismisses. A null callback makes Yes behave like No.
     */
    private void showDialogConfirmation(final Runnable callbackYes, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callbackYes != null) { callbackYes.run(); }
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
}
