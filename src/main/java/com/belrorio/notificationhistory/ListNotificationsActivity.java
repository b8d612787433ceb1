package com.belrorio.notificationhistory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.notificationhistory.adapter.ListNotificationsAdapter;
import com.belrorio.notificationhistory.dao.NotificationDAO;
import com.belrorio.notificationhistory.dao.PackageDAO;
import com.belrorio.notificationhistory.model.App;
import com.belrorio.notificationhistory.model.Notification;
import com.belrorio.notificationhistory.util.AdsHelper;
import com.belrorio.notificationhistory.util.BackupHelper;
import com.belrorio.notificationhistory.util.Globals;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Main screen: lists stored notifications, filters by keyword or package, and drives billing
 * status, consent and ads.
 */
public class ListNotificationsActivity extends AppCompatActivity implements PurchasesUpdatedListener,
        BillingDynamics, ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        ListDynamics, View.OnClickListener {
    public static final String EXTRA_NOTIFICATION = "notification";
    public static final String EXTRA_NOTIFICATION_ID = "id";

    public static final String TAG = "MainActivity";
    /**
     * Shared static flag read in onResume; when true the list is reloaded, and each finished load
     * clears it.
     */
    public static boolean dataChanged = false;
    private Activity activity;

    private ConsentForm consentForm;
    private BillingClient mBillingClient;
    private boolean mIsBillingServiceConnected;

    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    private List<Notification> mListNotifications = new ArrayList<>();
    private Toolbar tTopBar;
    private ProgressDialog pDialog;
    private ListView lNotifications;
    private View lEmptyListNotifications;

    private ListNotificationsAdapter mAdapter;
    private NotificationDAO mNotificationDao;
    private PackageDAO mPackageDao;

    Resources res;

    private EditText eSetText;
    private ImageButton bCancelText, bSearchNotification, bSearchNotificationAdvanced;
    private TextView tEmptyListNotifications;

    /**
     * True while every stored notification is shown. It selects the empty-list text, the back-key
     * behaviour and the scope of delete-all.
     */
    private boolean fullList = true;
    private BroadcastReceiver notificationReceiver;
    private int interstitialAccesses = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_notifications);

        this.setSupportActionBar(tTopBar = findViewById(R.id.tTopBar));

        notificationReceiver = new Receiver();
        // NEW_NOTIFICATION appends a single row by id; REFRESH reloads the whole list.
        IntentFilter filter = new IntentFilter("com.belrorio.notificationhistory.NEW_NOTIFICATION");
        filter.addAction("com.belrorio.notificationhistory.REFRESH");
        registerReceiver(notificationReceiver, filter);

        activity = this;
        res = getResources();

        mNotificationDao = new NotificationDAO(this);
        mPackageDao = new PackageDAO(this);

        initViews();

        mAdapter = new ListNotificationsAdapter(activity, mListNotifications);
        lNotifications.setAdapter(mAdapter);

        // Without listener access the list, billing and ads are never set up. onStart then calls
        // sendToWelcome, which opens the welcome screen and finishes this activity. The receiver
        // stays registered until releaseResources.
        if (!Globals.isNLServiceRunning(activity)) {
            return;
        }

        createList(null, null);
        initBillingClient();

        // Cleared after the first load has started, so the first onResume does not start a second
        // createList.
        dataChanged = false;
        BackupHelper.dataChanged = false;
    }

    @Override
    public void initBillingClient() {
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable request) {
        // When disconnected, the request becomes the success callback of a new connection. It runs
        // only if that setup returns OK and is otherwise dropped.
        if (mIsBillingServiceConnected) {
            request.run();
        } else {
            // Billing service was disconnected, try to reconnect 1 time.
            startBillingConnection(request);
        }
    }

    @Override
    public void getBillingProducts() {
        List<String> skuList = new ArrayList<>();
        // This SKU string is also the preference key written in queryPurchases, so both must stay
        // identical.
        skuList.add("com.belrorio.notificationhistory.inapp.premium");
        final String skuType = BillingClient.SkuType.INAPP;

        querySkuDetailsAsync(skuType, skuList);
    }

    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
                skuDetailsParams.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> listSkuDetails) {
                                // queryPurchases, and through it initAds, run only after an OK
                                // response with a non-null list.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && listSkuDetails != null) {
                                    queryPurchases(itemType);
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void queryPurchases(final String itemType) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    Purchase.PurchasesResult queryPurchasesResult = mBillingClient.queryPurchases(itemType);
                    List<Purchase> purchasesList = queryPurchasesResult.getPurchasesList();
                    if (purchasesList != null) {
                        //initially disable it
                        Globals.savePreferences("com.belrorio.notificationhistory.inapp.premium", false, "inapp", activity);

                        for (Purchase p : purchasesList) {
                            String productId = p.getSku();
                            int purchaseState = p.getPurchaseState();
                            if ("com.belrorio.notificationhistory.inapp.premium".equals(productId)) {
                                Globals.savePreferences("com.belrorio.notificationhistory.inapp.premium",
                                        purchaseState == Purchase.PurchaseState.PURCHASED, "inapp", activity);
                            } else if ("android.test.purchased".equals(productId)) {
                                // test product: nothing to do
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Placed after the catch so ads start even if the purchase query throws. It runs
                // after the premium flag is settled, so isPremiumUser reads the fresh value, and
                // the menu is rebuilt so goPremium reads it too.
                invalidateOptionsMenu();
                initAds();
            }
        });
    }

    @Override
    public void endBillingConnection() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    @Override
    public void initiatePurchaseFlow(final String skuId) {
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener) {

    }

    @Override
    public void consumePurchase(final String token) {

    }

    @Override
    public void handlePurchase(Purchase purchase) {

    }

    public void getConsentStatus() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {"YOUR_ADMOB_PUBLISHER_ID"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
                boolean isRequestLocationInEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
                Globals.savePreferences("is_eea_or_unknown", isRequestLocationInEeaOrUnknown, "preferences", activity);
                // Rebuilds the menu so the changeConsent item picks up the EEA flag just saved.
                invalidateOptionsMenu();

                // Outside the EEA the form is skipped and personalized ads load. Inside it, only
                // an UNKNOWN status shows the form.
                if (isRequestLocationInEeaOrUnknown) {
                    switch (consentStatus) {
                        case UNKNOWN:
                            displayConsentForm();
                            break;
                        case PERSONALIZED:
                            initAds(true);
                            break;
                        case NON_PERSONALIZED:
                            initAds(false);
                            break;
                    }
                } else {
                    initAds(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e(TAG, "Error updating consent info: " + errorDescription);
                // Falls back to the consent choice stored by setConsentStatus. A stored UNKNOWN
                // gives non-personalized ads.
                initDefaultAdsConfiguration();
            }
        });
    }

    public void displayConsentForm() {
        // Stays null if the URL cannot be parsed, and is passed to the builder as is.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://appmaker.example/p/privacy-policy-general.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ConsentFormListener consentFormListener = new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                // If showing the form throws, non-personalized ads are loaded instead.
                try {
                    consentForm.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    initAds(false);
                }
            }

            @Override
            public void onConsentFormOpened() {
            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // Choosing ad-free opens the premium screen but still loads non-personalized ads.
                // No consent is stored on this path.
                if (userPrefersAdFree) {
                    startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                    initAds(false);
                } else {
                    boolean mostPersonalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
                    // Stored so initDefaultAdsConfiguration can reuse the choice when a later
                    // consent update fails.
                    AdsHelper.setConsentStatus(activity, mostPersonalizedAds);
                    initAds(mostPersonalizedAds);
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                Log.e(TAG, "Error loading consent form: " + errorDescription);
            }
        };
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(consentFormListener)
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        consentForm.load();
    }

    public void initDefaultAdsConfiguration() {
        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean mostPersonalizedAds = AdsHelper.isPersonalizedAds(consentStatus);

        if (consentStatus.equals(ConsentStatus.UNKNOWN)) {
            initAds(false);
        } else {
            initAds(mostPersonalizedAds);
        }
    }

    /**
     * Entry point after billing. A premium user gets the banner hidden and no consent request;
     * otherwise the consent flow picks the initAds(boolean) variant.
     */
    public void initAds() {
        if (Globals.isPremiumUser(activity)) {
            AdView adView = findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        } else {
            getConsentStatus();
        }
    }

    /**
     * Can run more than once (for example after changeConsent). Each call reloads the banner and
     * replaces the interstitial. Any exception is only logged.
     */
    public void initAds(final boolean mostPersonalizedAds) {
        try {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });

            mAdView = findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            mAdView.loadAd(AdsHelper.getAdRequest(mostPersonalizedAds));

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(res.getString(R.string.ads_notifications_interstitial_id));
            mInterstitialAd.loadAd(AdsHelper.getAdRequest(mostPersonalizedAds));

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    // Loads the next interstitial as soon as one closes, with the same
                    // personalization choice, so a later show finds it loaded.
                    mInterstitialAd.loadAd(AdsHelper.getAdRequest(mostPersonalizedAds));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from onResume. A user who became premium while the banner existed has it destroyed,
     * and mAdView becomes null so onPause and releaseResources skip it.
     */
    public void refreshAd() {
        try {
            if (mAdView != null) {
                if (Globals.isPremiumUser(activity)) {
                    mAdView.destroy();
                    mAdView.setVisibility(View.GONE);
                    mAdView = null;
                } else {
                    mAdView.resume();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showInterstitialAd() {
        if (Globals.isPremiumUser(activity)) {
            return;
        }

        interstitialAccesses = Globals.loadIntPreferences("main_activity_accesses", "preferences", activity, 0);
        interstitialAccesses++;

        // The counter is persisted, so it counts clicks across launches. Stored 3 becomes 4 and is
        // saved; stored 4 becomes 5 and falls through to the show attempt. Only a successful show
        // resets it to 0. If the ad is not loaded, nothing is saved, so the stored 4 stays and
        // every later click tries again.
        if (interstitialAccesses < 5) {
            Globals.savePreferences("main_activity_accesses", interstitialAccesses, "preferences", activity);
            return;
        }

        try {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                Globals.savePreferences("main_activity_accesses", 0, "preferences", activity);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setEmptyListText() {
        String mDetail = fullList ? res.getString(R.string.no_notification_info) :
                res.getString(R.string.no_info_meets_search_criteria);

        tEmptyListNotifications.setText(mDetail);
    }

    @Override
    public void onAddItem(Notification notification) {
        // Keeps the in-memory list at no more than 501 rows: at 500 nothing is removed and the add
        // makes 501; at 501 the oldest row (index 0) is dropped before the add. The database is
        // not touched.
        if (mListNotifications.size() > 500) {
            mListNotifications.remove(mListNotifications.get(0));
        }
        mListNotifications.add(notification);
        refreshList();
        mAdapter.setItems(mListNotifications);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUpdateItem(Notification notification) {

    }

    @Override
    public void onDeleteItem(final Notification clickedNotification) {
        // Deleted from the database first, then from the list. restoreFullListContext sets
        // fullList back to true once the table is empty.
        this.mNotificationDao.deleteNotification(clickedNotification);
        this.mListNotifications.remove(clickedNotification);
        refreshList();
        restoreFullListContext();
        mAdapter.setItems(mListNotifications);
        mAdapter.notifyDataSetChanged();
        Toast.makeText(this,
                R.string.notification_deleted_successfully,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDeleteAllItems() {
        // An empty list does nothing and shows no toast. In the full view the whole table is
        // deleted; in a filtered view only the ids currently listed are deleted.
        if (mListNotifications != null && !mListNotifications.isEmpty()) {
            if (fullList) {
                this.mNotificationDao.deleteAllNotifications();
            } else {
                this.mNotificationDao.deleteAllSelectedNotifications(getSelectedIds());
            }

            this.mListNotifications.clear();
            refreshList();
            restoreFullListContext();
            mAdapter.notifyDataSetChanged();
            Toast.makeText(this,
                    R.string.notifications_deleted_successfully,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDeleteAllItems(String packageName) {
        // Rows of one package are removed from the database, then the full list is reloaded.
        this.mNotificationDao.deleteAllNotifications(packageName);
        createList(null, null);
    }

    /**
     * Builds a quoted, comma-separated id list. Ids 3 and 7 give "'3', '7'". Returns null for an
     * empty list or when building throws.
     */
    private String getSelectedIds() {
        String selectedIds = null;

        if (mListNotifications != null && !mListNotifications.isEmpty()) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < mListNotifications.size(); i++) {
                    if (i > 0) {
                        stringBuilder.append(", ");
                        stringBuilder.append("'"
                                + mListNotifications.get(i).get_id() + "'");
                    } else {
                        stringBuilder.append("'"
                                + mListNotifications.get(i).get_id() + "'");
                    }
                }
                selectedIds = stringBuilder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return selectedIds;
    }

    public void createList(final String keyword, String packageName) {
        LoadList task = new LoadList(keyword, packageName);
        task.execute();
    }

    class LoadList extends AsyncTask<Long, String, String> {
        String keyword, packageName;
        // The rows read in the background; onPostExecute shows them on the main thread.
        List<Notification> loaded = new ArrayList<>();
        long lastShownId;

        public LoadList() {
        }

        public LoadList(String keyword, String packageName) {
            super();
            this.keyword = keyword;
            this.packageName = packageName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset before each load; doInBackground sets it false for keyword and package
            // filters.
            fullList = true;
            for (Notification notification : mListNotifications) {
                lastShownId = Math.max(lastShownId, notification.get_id());
            }
            setProgressDialog(true);
        }

        @Override
        protected String doInBackground(Long... args) {
            try {
                // This runs on the background thread, so the list the adapter shows is left alone.
                // A keyword takes precedence over packageName. Passing null for both loads every
                // notification.
                if (Globals.isValidValue(keyword)) {
                    int count = mNotificationDao.getNotificationsCount();
                    // With an empty table the keyword search returns early, leaving the loaded
                    // list empty and fullList still true from onPreExecute.
                    if (count <= 0) {
                        return null;
                    }
                    loaded = mNotificationDao.getAllNotifications(keyword);
                    fullList = false;
                } else if (Globals.isValidValue(packageName)) {
                    String where = "package_name = ?";
                    String[] whereArgs = {packageName};
                    loaded = mNotificationDao.getAllNotifications(where, whereArgs);
                    fullList = false;
                } else {
                    loaded = mNotificationDao.getAllNotifications();
                    fullList = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String selected) {
            // Rows that onAddItem appended while the load ran (ids above those shown when it
            // started) and that it did not read stay listed. A fresh adapter is needed so the view
            // shows the loaded rows.
            for (Notification notification : mListNotifications) {
                boolean known = notification.get_id() <= lastShownId;
                for (int i = 0; !known && i < loaded.size(); i++) {
                    known = loaded.get(i).get_id() == notification.get_id();
                }
                if (!known) {
                    loaded.add(notification);
                }
            }
            mListNotifications = loaded;
            mAdapter = new ListNotificationsAdapter(activity, mListNotifications);
            lNotifications.setAdapter(mAdapter);
            refreshList();

            dataChanged = false;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            if(mAdapter != null){
                // Scrolls to the last row, where onAddItem appends new notifications.
                lNotifications.setSelection(mAdapter.getCount()-1);
            }

            setProgressDialog(false);
        }
    }

    @Override
    public void onClick(View view) {
        String text = eSetText.getText().toString();

        switch (view.getId()) {
            case R.id.bSearchNotification:
                // An empty search term does not reload; it focuses the field and shows the
                // keyboard.
                if (Globals.isValidValue(text)) {
                    createList(text, null);
                } else {
                    eSetText.requestFocus();
                    Globals.showKeyboard(activity, eSetText);
                }

                break;
            case R.id.bSearchNotificationAdvanced:
                try {
                    final List<App> apps = this.mNotificationDao.getAllApps();
                    if (Globals.isValidValue(apps)) {
                        Collections.sort(apps, new SortIgnoreCase());

                        CharSequence[] appNames = new CharSequence[apps.size()];
                        for (int i = 0; i < apps.size(); i++) {
                            appNames[i] = apps.get(i).getApp_name();
                        }

                        showApps(apps, appNames);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
            // Two-step cancel: a non-empty field is only cleared; a press on an empty field
            // reloads the full list and hides the keyboard.
            case R.id.bCancelText:
                if (Globals.isValidValue(text)) {
                    eSetText.setText("");
                } else {
                    createList(null, null);
                    Globals.hideKeyboard(activity, eSetText);
                }

                break;
        }
    }

    public class SortIgnoreCase implements Comparator<App> {
        public int compare(App o1, App o2) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(o1.getApp_name(), o2.getApp_name());
            // Names equal ignoring case are ordered case-sensitively, so "app" and "App" always
            // sort the same way.
            if (res == 0) {
                res = o1.getApp_name().compareTo(o2.getApp_name());
            }
            return res;
        }
    }

    public void showApps(final List<App> apps, CharSequence[] appNames) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(appNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes apps directly because appNames was filled from the same sorted
                // list.
                App app = apps.get(which);
                String packageName = app.getPackage_name();
                createList(null, packageName);
            }
        });

        builder.show();
    }

    //Progress Dialog
    public void setProgressDialog(boolean show) {
        try {
            if (show) {
                if (pDialog == null) {
                    pDialog = new ProgressDialog(activity);
                }
                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(false);
                // Not cancelable, so the dialog stays until onPostExecute dismisses it. A single
                // instance is reused across loads.
                pDialog.setCancelable(false);
                pDialog.show();
            } else {
                dismissProgressDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Dismiss Progress Dialog
    public void dismissProgressDialog() {
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        sendToWelcome();
    }

    private void sendToWelcome() {
        try {
            // Checked on every start, so access revoked while the app was in the background leads
            // to the welcome screen on return. The context tells it whether any rows were loaded.
            if (!Globals.isNLServiceRunning(activity)) {
                Bundle bundle = new Bundle();
                bundle.putString("WELCOME_CONTEXT", mListNotifications.isEmpty() ? "WELCOME" : "MAIN");
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                Globals.startGenericActivity(activity, bundle, flags, WelcomeActivity.class);
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. A filtered view returns to the full list; only the full view
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onKeyDownAction() {
        if (!fullList) {
            createList(null, null);
            eSetText.setText("");
        } else {
            finish();
        }
    }

    private void initViews() {
        lNotifications = findViewById(R.id.lNotifications);
        tEmptyListNotifications = findViewById(R.id.tEmptyListNotifications);
        lEmptyListNotifications = findViewById(R.id.lEmptyListNotifications);

        lNotifications.setOnItemClickListener(this);
        lNotifications.setOnItemLongClickListener(this);

        bCancelText = findViewById(R.id.bCancelText);
        bCancelText.setOnClickListener(this);

        bSearchNotification = findViewById(R.id.bSearchNotification);
        bSearchNotification.setOnClickListener(this);

        bSearchNotificationAdvanced = findViewById(R.id.bSearchNotificationAdvanced);
        bSearchNotificationAdvanced.setOnClickListener(this);

        eSetText = findViewById(R.id.eSetText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_list_notifications, menu);

        MenuItem goPremium = menu.findItem(R.id.goPremium);
        MenuItem changeConsent = menu.findItem(R.id.changeConsent);

        boolean isPremium = Globals.isPremiumUser(this);
        boolean isEEA = Globals.isRequestLocationInEeaOrUnknown(this);
        goPremium.setTitle(!isPremium ? R.string.go_premium : R.string.premium_user);
        // The consent entry is offered only to non-premium users whose saved location is in the
        // EEA or unknown.
        changeConsent.setVisible(isEEA && !isPremium);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final Bundle bundle = new Bundle();

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.deleteAllNotifications:
                Runnable deleteAllItems = new Runnable() {
                    @Override
                    public void run() {
                        onDeleteAllItems();
                    }
                };
                showDialogConfirmation(deleteAllItems, res.getString(R.string.delete_all),
                        res.getString(R.string.delete_all_notifications_confirmation));

                break;
            case R.id.notificationListenerSettings:
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);

                break;
            case R.id.refreshNotifications:
                // The search text is cleared too, so the field matches the full list being loaded.
                mListNotifications.clear();
                eSetText.setText("");
                Globals.hideKeyboard(activity, eSetText);
                createList(null, null);
                break;
            case R.id.blackList:
                Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, ListPackagesActivity.class);

                break;
            case R.id.settings:
                Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, SettingsActivity.class);

                break;
            case R.id.moreApps:
                if (Globals.isConnected(activity)) {
                    Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID",
                            Intent.ACTION_VIEW, activity);
                } else {
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
                }

                break;
            case R.id.plusVersion:
                if (Globals.isConnected(activity)) {
                    Globals.startExternalActivity("market://details?id=com.belrorio.notificationhistoryplus",
                            Intent.ACTION_VIEW, activity);
                } else {
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
                }

                break;
            case R.id.rate:
                if (Globals.isConnected(activity)) {
                    Globals.startExternalActivity("market://details?id=com.belrorio.notificationhistory",
                            Intent.ACTION_VIEW, activity);
                } else {
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
                }

                break;
            case R.id.share:
                Globals.startExternalActivity("https://play.google.com/store/apps/details?id=com.belrorio.notificationhistory",
                        activity);

                break;
            case R.id.goPremium:
                startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));

                break;
            case R.id.donate:
                startDonateActivity();

                break;
            case R.id.changeConsent:
                displayConsentForm();

                break;
            case R.id.emailSupport:
                if (Globals.isConnected(activity)) {
                    Globals.startEmailActivity(activity, new String[]{"support@appmaker.example"},
                            Globals.getSupportEmailSubject(activity), "");
                } else {
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
                }

                break;
            case R.id.help:
                bundle.putString("HELP_TITLE", res.getString(R.string.app_name));
                bundle.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
                bundle.putString("HELP_LINK", "https://appmaker.example/p/troubleshooting-general.html");
                bundle.putString("HELP_LINK_TITLE", res.getString(R.string.troubleshooting));
                bundle.putString("HELP_LINK_DETAIL", res.getString(R.string.troubleshooting_info));
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);

                break;
        }

        return false;
    }

    public void startPremiumActivity(String premiumTitle, String premiumMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", premiumTitle);
        bundle.putString("PREMIUM_MESSAGE", premiumMessage);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    public void startDonateActivity() {
        Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, DonateActivity.class);
    }

    public void refreshList() {
        // A null list counts as empty.
        boolean isEmptyList = mListNotifications == null || mListNotifications.isEmpty();
        lEmptyListNotifications.setVisibility(isEmptyList ? View.VISIBLE : View.GONE);
        lNotifications.setVisibility(isEmptyList ? View.GONE : View.VISIBLE);
        setEmptyListText();
    }

    public void restoreFullListContext() {
        int remainingNotifications = mNotificationDao.getNotificationsCount();
        // This only ever sets fullList to true, once no rows remain.
        if (remainingNotifications <= 0) {
            fullList = true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        Notification clickedNotification = mAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_NOTIFICATION, clickedNotification);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, NotificationPreviewActivity.class);
        // Counted after the preview is started, so an interstitial may show on top of it.
        showInterstitialAd();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        final Notification clickedNotification = mAdapter.getItem(position);
        showListOptionsSelector(clickedNotification);
        return true;
    }

    private void showListOptionsSelector(final Notification clickedNotification) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String[] menuOptions = new String[]{
                res.getString(R.string.show_app_notifications).replace("#APP_NAME#", clickedNotification.getAppName()),
                res.getString(R.string.add_app_to_the_blacklist).replace("#APP_NAME#", clickedNotification.getAppName()),
                res.getString(R.string.delete_app_notifications).replace("#APP_NAME#", clickedNotification.getAppName()),
                res.getString(R.string.delete)
        };

        builder.setItems(menuOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Cases follow the order of menuOptions; reordering that array means changing
                // these indices too.
                switch (item) {
                    case 0:
                        createList(null, clickedNotification.getPackageName());
                        break;
                    case 1:
                        Runnable addToBlacklist = new Runnable() {
                            @Override
                            public void run() {
                                // Stores the package with ignored set to 1, creating the row if it
                                // does not exist yet.
                                managePackageNotifications(
                                        clickedNotification.getPackageName(),
                                        1,
                                        clickedNotification.getAppName(),
                                        res.getString(R.string.ignore_future_notifications_package_alert)
                                );
                            }
                        };
                        showDialogConfirmation(addToBlacklist,
                                res.getString(R.string.add_app_to_the_blacklist).replace("#APP_NAME#",
                                        clickedNotification.getAppName()),
                                res.getString(R.string.ignore_future_notifications_package_confirmation)
                        );
                        break;
                    case 2:
                        Runnable deleteAllItems = new Runnable() {
                            @Override
                            public void run() {
                                onDeleteAllItems(clickedNotification.getPackageName());
                            }
                        };
                        showDialogConfirmation(deleteAllItems, res.getString(R.string.delete_all),
                                res.getString(R.string.delete_app_notifications).replace("#APP_NAME#",
                                        clickedNotification.getAppName()));
                        break;
                    case 3:
                        Runnable deleteItem = new Runnable() {
                            @Override
                            public void run() {
                                onDeleteItem(clickedNotification);
                            }
                        };
                        showDialogConfirmation(deleteItem, res.getString(R.string.delete),
                                res.getString(R.string.delete_notification_confirmation));
                        break;
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void managePackageNotifications(String packageName, int ignored, String appname, String message) {
        if (!this.mPackageDao.appExists(packageName)) {
            this.mPackageDao.createApp(packageName, ignored, appname);
        } else {
            this.mPackageDao.updateApp(packageName, ignored);
        }

        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    //Activity LifeCycles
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
        // Either flag triggers a reload. For BackupHelper the DAOs are first closed and reopened,
        // and that flag is cleared only after reopening.
        if (dataChanged || BackupHelper.dataChanged) {
            if (BackupHelper.dataChanged) {
                refreshDb();
                BackupHelper.dataChanged = false;
            }
            createList(null, null);
        }
        refreshAd();
    }

    @Override
    public void releaseResources() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so failure is only logged.
            unregisterReceiver(notificationReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        endBillingConnection();

        if (mAdView != null) {
            mAdView.destroy();
        }

        this.mNotificationDao.close();
        this.mPackageDao.close();
    }

    private void showDialogConfirmation(final Runnable runnable, String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (runnable != null) {
                    runnable.run();
                }

                dialog.dismiss();
            }
        });

        alertBuilder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    public void refreshDb() {
        this.mNotificationDao.close();
        this.mPackageDao.close();

        try {
            // Each DAO is reopened independently; a failure is logged and leaves that DAO closed.
            this.mNotificationDao.open();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        try {
            this.mPackageDao.open();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                switch (action) {
                    case "com.belrorio.notificationhistory.NEW_NOTIFICATION":
                        Bundle bundle = intent.getExtras();
                        // A missing id extra becomes -1. A null action or extras throws inside the
                        // try and is only logged.
                        long notificationId = bundle.getLong(EXTRA_NOTIFICATION_ID, -1);
                        Notification notification = mNotificationDao.getNotificationById(notificationId);
                        onAddItem(notification);

                        break;
                    case "com.belrorio.notificationhistory.REFRESH":
                        createList(null, null);

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
