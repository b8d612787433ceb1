/*
 * Lists the device's apps and lets the user toggle each one's status between 1 (added to the
 * blacklist, whose confirmation text says future notifications are ignored) and 0, singly or all
 * at once, with a name search. Every load goes through createList, which runs a LoadList task:
 * onPreExecute shows a progress dialog, doInBackground rebuilds the static lists mFullList and
 * mListPackages, and onPostExecute binds a fresh adapter. Search buttons, autocomplete picks, the
 * back key and menu actions all end in createList or reloadList. Status changes are written
 * through PackageDAO, which is closed in onDestroy.
 */
package com.belrorio.notificationhistory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.notificationhistory.adapter.ListPackagesAdapter;
import com.belrorio.notificationhistory.dao.PackageDAO;
import com.belrorio.notificationhistory.model.App;
import com.belrorio.notificationhistory.util.Globals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ListPackagesActivity extends AppCompatActivity implements
		ActivityDynamics, AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String TAG = "ListPackagesActivity";

	/**
	 * Rows currently shown: either every app or the subset whose name matches the last search; the
	 * adapter is always rebuilt from this list after a load.
	 */
	public static List<App> mListPackages = new ArrayList<>();
	/**
	 * Cached copy of every app, filled only when a load runs without a keyword and this list is
	 * empty; search and suggestions read from it, so it must be filled before filtering can return
	 * anything.
	 */
	public static List<App> mFullList = new ArrayList<>();

	private ListPackagesAdapter mAdapter;
	private PackageDAO mPackageDao;

	PackageManager pm = null;
	ApplicationInfo applicationInfo = null;

	private Toolbar tTopBar;

	private ListView lPackages;
	private View lEmptyListPackages;
	private TextView tEmptyListPackages;
	private AutoCompleteTextView eSetText;

	private ArrayAdapter<String> mAppNamesAdapter;

	private ImageButton bCancelText, bSearchApp;

	Resources res;
	private Activity activity;

	/**
	 * True when the shown list is unfiltered; the back key uses it to clear a search instead of
	 * closing the screen.
	 */
	private boolean fullList = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_packages);

		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.activity = this;
		res = getResources();
		pm = getPackageManager();

		// Views must exist before the first load, because onPostExecute sets the adapter on
		// lPackages and toggles the empty-list view.
		initViews();

		mPackageDao = new PackageDAO(this);

		// The init flag makes the first load compare the database count with the installed app
		// count before trusting the database.
		createList(null, false, true);
	}

	/**
	 * Create list of applications
	 * 
	 * @param keyword
	 *            The keyword to filter the list
	 * 
	 * @param refresh
	 *            Refresh the list with all apps in the device
	 */
	public void createList(String keyword, boolean refresh, boolean init) {
		new LoadList(keyword, refresh, init).execute();
	}

	@Override
	public void onClick(View view) {
		// When the text holds a keyword, cancel clears the text first; only a second press, with
		// the text empty, reloads the full list and hides the keyboard.
		String keyword = eSetText.getText().toString();

		switch (view.getId()) {
		case R.id.bCancelText:
			if (Globals.isValidValue(keyword)) {
				eSetText.setText("");
			} else {
				createList(null, false, false);
				Globals.hideKeyboard(activity, eSetText);
			}
			break;

		case R.id.bSearchApp:
			// Search with empty text only focuses the field and opens the keyboard instead of
			// loading.
			if (Globals.isValidValue(keyword)) {
				createList(keyword, false, false);
			} else {
				eSetText.requestFocus();

				Globals.showKeyboard(activity, eSetText);
			}
			break;
		}
	}

	private ProgressDialog pDialog;

	/**
	 * One ProgressDialog is created lazily and reused for every load; passing false just delegates
	 * to dismissProgressDialog.
	 */
	public void setProgressDialog(boolean show) {
		try {
			if (show) {
				if (pDialog == null)
					pDialog = new ProgressDialog(activity);

				pDialog.setMessage("Loading...");
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			} else
				dismissProgressDialog();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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
	protected void onStop() {
		super.onStop();
		// Closes the dialog if the activity stops while a load is still running.
		dismissProgressDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyDownAction();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onKeyDownAction() {
		// After a search, back reloads all apps and clears the text; a second back then finishes
		// the activity.
		if (!fullList) {
			createList(null, false, false);
			eSetText.setText("");
		} else
			finish();
	}

	private void initViews() {
		lPackages = findViewById(R.id.lPackages);

		tEmptyListPackages = findViewById(R.id.tEmptyListPackages);
		lEmptyListPackages = findViewById(R.id.lEmptyListPackages);

		lPackages.setOnItemClickListener(this);

		bCancelText = findViewById(R.id.bCancelText);
		bCancelText.setOnClickListener(this);

		bSearchApp = findViewById(R.id.bSearchApp);
		bSearchApp.setOnClickListener(this);

		// SEARCH (AUTOCOMPLETE) TEXT VIEW
		eSetText = findViewById(R.id.eSetText);
		eSetText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Suggestions are rebuilt on every change with non-empty text; when nothing
				// matches, the previous adapter stays attached.
				if (!Globals.isValidValue(s))
					return;

				else {
					String[] packageNamesArray = getAllPackageNamesSuggestions(s
							.toString());

					if (!Globals.isValidValue(packageNamesArray))
						return;

					mAppNamesAdapter = new ArrayAdapter<String>(activity,
							android.R.layout.simple_dropdown_item_1line,
							packageNamesArray);

					// refreshing the app names adapter
					mAppNamesAdapter.notifyDataSetChanged();

					eSetText.setAdapter(mAppNamesAdapter);
				}
			}
		});

		eSetText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				String keyword = null;

				try {
					// Picking a suggestion puts the full app name into the field, so the search
					// filters by that name.
					keyword = eSetText.getText().toString();
				} catch (Exception e) {
					e.printStackTrace();
				}

				createList(keyword, false, false);
			}
		});
	}

	/**
	 * 
	 * @param keyword
	 *            The keyword
	 * @return A string array with all possible suggestions
	 */
	public String[] getAllPackageNamesSuggestions(String keyword) {
		// check full list
		if (!Globals.isValidValue(mFullList))
			return null;

		// init this methods's vars
		List<String> suggestionsList = new ArrayList<>();
		String app_name;

		// Matching is a case-insensitive substring test, e.g. "mail" matches "Gmail" and
		// "MailBox"; the original capitalisation is what gets suggested.
		for (App pack : mFullList) {
			app_name = pack.getApp_name().toLowerCase(Locale.getDefault());

			if (app_name.contains(keyword.toLowerCase(Locale.getDefault())))
				suggestionsList.add(pack.getApp_name());
		}

		if (!Globals.isValidValue(suggestionsList))
			return null;

		// Remove duplicates
		Set<String> suggestionsSet = new HashSet<>();
		// A HashSet drops apps that share a display name, so each name is suggested once, but the
		// suggestion order is not the list order.
		suggestionsSet.addAll(suggestionsList);

		return suggestionsSet.toArray(new String[suggestionsSet.size()]);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Redraws rows on return, since statuses live in the shared App objects.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_list_packages_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Extras to send to HelpActivity
		Bundle extras = new Bundle();

		switch (menuItem.getItemId()) {
		case R.id.disableAll:
			showDialogConfirmation(new Runnable() {
				@Override
				public void run() {
					// Status 1 is written to every app only after the user confirms; enableAll
					// below writes 0 the same way.
					manageNotifications(
							1,
							res.getString(R.string.ignore_future_notifications_alert));
				}
			}, res.getString(R.string.add_to_the_blacklist),
					res.getString(R.string.ignore_future_notifications_confirmation));
			break;

		case R.id.enableAll:
			showDialogConfirmation(new Runnable() {
				@Override
				public void run() {
					manageNotifications(0,
							res.getString(R.string.services_enabled));
				}
			}, res.getString(R.string.enable_all),
					res.getString(R.string.enable_all_notifications_confirmation));
			break;

		case R.id.refresh:
			// A refresh discards both cached lists and reads the installed apps from the device
			// rather than the database.
			reloadList(true);
			break;

		case R.id.help:
			// Add extras
			extras.putString("HELP_TITLE", res.getString(R.string.blacklist));
			extras.putString("HELP_DETAIL",
					res.getString(R.string.blacklist_help_info));

			Globals.startGenericActivity(activity, extras,
					Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
			break;

		case android.R.id.home:
			finish();
			break;
		}

		// Returns false for every item, including the ones handled above.
		return false;
	}

	public void refreshList() {
		boolean emptyList = mListPackages == null || mListPackages.isEmpty();

		lEmptyListPackages.setVisibility(emptyList ? View.VISIBLE : View.GONE);
		lPackages.setVisibility(emptyList ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View convertView,
			int position, long arg) {

		final App pck = mAdapter.getItem(position);

		// The app's own package cannot be toggled; an error toast is shown instead.
		if (pck.getPackage_name().equals("com.belrorio.notificationhistory")) {
			Toast.makeText(activity, res.getString(R.string.error),
					Toast.LENGTH_LONG).show();
			return;
		}

		// The new status is the opposite of the current one: 1 becomes 0, any other value becomes
		// 1.
		final int status = (pck.getStatus() == 1) ? 0 : 1;

		// Only blacklisting asks for confirmation; removing from the blacklist is applied at once.
		if (status == 1) {

			showDialogConfirmation(new Runnable() {
				@Override
				public void run() {
					managePackageNotifications(
							pck,
							1,
							res.getString(R.string.ignore_future_notifications_package_alert));
				}
			}, res.getString(R.string.add_to_the_blacklist),
					res.getString(R.string.ignore_future_notifications_package_confirmation));
		} else
			managePackageNotifications(pck, status,
					res.getString(R.string.blacklist_package_deleted_successfully));
	}

	private void reloadList(boolean reload) {
		// Emptying both lists forces the next LoadList into its database or device branch instead
		// of reusing the cache.
		mFullList.clear();
		mListPackages.clear();
		eSetText.setText("");

		Globals.hideKeyboard(activity, eSetText);

		// With reload false, init false is also passed, so the database is used whenever it holds
		// any apps.
		createList(null, reload, false);
	}

	private void manageNotifications(int status, String toast) {
		if (mListPackages == null || mListPackages.isEmpty())
			return;

		// update list packages status
		mPackageDao.updateAllApps(status, "status");
		// The toast appears before the reload; the reload then rereads statuses from the database.
		Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();

		reloadList(false);
	}

	private void managePackageNotifications(App pck, int status, String toast) {
		// update status
		mPackageDao.updateApp(status, pck.get_id(), "status");
		// The shared App object is updated as well, so the adapter shows the new state without a
		// reload.
		pck.setStatus(status);
		Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();

		// update list
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void releaseResources() {
		mPackageDao.close();
	}

	private void showDialogConfirmation(final Runnable method, String title,
			String msg) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);

		// The confirmed action runs only from the positive button; the neutral button just closes
		// the dialog.
		alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (method != null)
					method.run();

				dialog.dismiss();
			}
		});

		alertDialog.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	/**
	 * Background loader; the keyword, refresh and init flags choose which branch of doInBackground
	 * fills mListPackages.
	 */
	class LoadList extends AsyncTask<Long, String, String> {

		boolean refresh = false;
		boolean init = false;
		String keyword;

		public LoadList(String keyword, boolean refresh, boolean init) {
			this.keyword = keyword;
			this.refresh = refresh;
			this.init = init;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Assumed unfiltered until doInBackground completes a keyword search and sets it to
			// false.
			ListPackagesActivity.this.fullList = true;
			setProgressDialog(true);
		}

		@Override
		protected String doInBackground(Long... params) {
			try {
				if (Globals.isValidValue(keyword)) {
					// With no cached full list there is nothing to search, and the previously
					// shown list stays in place.
					if (!Globals.isValidValue(mFullList))
						return null;

					List<App> searchList = new ArrayList<>();
					String app_name;
					// The keyword is lowercased once here; each app name is lowercased inside the
					// loop.
					keyword = keyword.toLowerCase(Locale.getDefault());

					for (int i = 0; i < mFullList.size(); i++) {
						// check cancel state
						if (isCancelled())
							return null;

						app_name = mFullList.get(i).getApp_name()
								.toLowerCase(Locale.getDefault());

						if (app_name.contains(keyword))
							searchList.add(mFullList.get(i));
					}

					// A new list replaces the old one, so the adapter built in onPostExecute
					// receives the search results.
					mListPackages.clear();
					mListPackages = new ArrayList<>(searchList);
					searchList.clear();

					fullList = false;

				} else {
					// clear all packages
					mListPackages.clear();

					if (Globals.isValidValue(mFullList)) {
						// The copy holds the same App objects as mFullList, so statuses set below
						// change both lists.
						mListPackages = new ArrayList<>(mFullList);

						for (int i = 0; i < mListPackages.size(); i++) {
							// check cancel state
							if (isCancelled())
								return null;

							// Each status is reread from the database: 1 when enabledAppExists
							// reports the package, otherwise 0.
							boolean enabledAppExists = mPackageDao
									.enabledAppExists(mListPackages.get(i)
											.getPackage_name());
							mListPackages.get(i).setStatus(
									enabledAppExists ? 1 : 0);
						}
					} else {
						// Reached only when the cache is empty, after a first launch or
						// reloadList.
						if (refresh) // refresh all packages
							mListPackages = mPackageDao
									.refreshInstalledApplications(activity);
						else {
							// check if there is data on db
							int packagesCount = mPackageDao.getAppsCount();
							// A database with no apps is never used, so the device is queried
							// instead.
							boolean useDatabase = packagesCount > 0;

							// check if number of packages in db is the same one
							// in device
							if (init) {
								// On the first load the database must hold exactly the installed
								// count minus one, e.g. 120 installed apps needs 119 stored rows,
								// or the list is rebuilt from the device.
								int installedAppsCount = (pm
										.getInstalledApplications(0).size() - 1);
								useDatabase = useDatabase && (packagesCount == installedAppsCount);
							}

							// get packages from db or device
							if (useDatabase)
								mListPackages = mPackageDao.getAllApps();
							else
								mListPackages = mPackageDao
										.refreshInstalledApplications(activity);
						}

						/* backup full list */
						mFullList.clear();
						// Keeps the unfiltered result for later searches and suggestions.
						mFullList = new ArrayList<>(mListPackages);
					}

					fullList = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String res) {
			// A new adapter is made on every load, because mListPackages may now be a different
			// list object.
			mAdapter = new ListPackagesAdapter(activity, mListPackages);
			lPackages.setAdapter(mAdapter);

			refreshList();

			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();

			// Closes the dialog opened in onPreExecute.
			setProgressDialog(false);
		}
	}
}
