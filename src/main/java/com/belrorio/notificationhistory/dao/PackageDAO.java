/*
 * Keeps the "packages" table of the database that DBHelper opens: one row per package, with a
 * status and an app name. Every method uses the mDatabase that the constructor opens.
 * refreshInstalledApplications keeps the table in step with the installed apps: it adds unknown
 * packages with status 0, updates the names of known ones, and removes rows for packages no longer
 * installed. enabledAppExists counts a package as enabled only when its status is 1.
 */
package com.belrorio.notificationhistory.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.notificationhistory.model.App;
import com.belrorio.notificationhistory.util.AppHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PackageDAO
{
	public static final String TAG = "FullPackageDAO";
	private SQLiteDatabase mDatabase;
	private DBHelper mDbHelper;
	private Context mContext;
	public static String[] mAllColumns = {
			"_id",            //0
			"package_name",   //1
			"status",         //2
			"app_name",       //3
	};

	/**
	 * The connection opens during construction; if it fails, the exception is only printed.
	 */
	public PackageDAO(Context context)
	{
		mContext = context;
		mDbHelper = new DBHelper(context);

		try
		{
			open();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}

	public void open() throws SQLException
	{
		mDatabase = mDbHelper.getWritableDatabase();
	}

	public void close()
	{
		mDbHelper.close();
		mDatabase.close();
	}

	/**
	 * Reads the row back by its new id. If the insert fails, insertId is -1, no row matches, and
	 * the method returns null.
	 */
	public App createApp(String packageName, int status, String appName)
	{
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("status", status);
		values.put("app_name", appName);
		long insertId = mDatabase.insert("packages", null, values);
		Cursor cursor = mDatabase.query("packages", mAllColumns, "_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		App newApp = cursorToApp(cursor);
		cursor.close();
		return newApp;
	}

	/**
	 * field is put into the SQL unchanged, so it must be a column name; the value is set on every
	 * row.
	 */
	public void updateAllApps(int status, String field)
	{
		String updateSQL = "UPDATE packages SET " + field + " = " + String.valueOf(status);
		mDatabase.execSQL(updateSQL);
	}

	public void updateApp(int status, long id, String field)
	{
		String updateSQL = "UPDATE packages SET " + field + " = " + String.valueOf(status) +
				" WHERE _id = " + String.valueOf(id);
		mDatabase.execSQL(updateSQL);
	}
	
	/**
	 * Renames every row with this package name and returns how many rows changed, which is 0 if
	 * the package is unknown.
	 */
	public int updateAppName(String name, String packageName)
	{
		ContentValues values = new ContentValues();
		values.put("app_name", name);
		return mDatabase.update("packages", values, "package_name = ?",
				new String[] { packageName });
	}

	public int updateApp(long id, String packageName, int status, String appName)
	{
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("status", status);
		values.put("app_name", appName);
		return mDatabase.update("packages", values, "_id = ?", new String[] { String.valueOf( id ) });
	}

	/**
	 * Returns the number of rows changed; it is 0 when the package has no row.
	 */
	public int updateApp(String packageName, int status)
	{
		ContentValues values = new ContentValues();
		values.put("status", status);
		return mDatabase.update("packages", values, "package_name = ?", new String[] { packageName });
	}

	public void deleteApp(App app)
	{
		mDatabase.delete("packages", "_id = " + app.get_id(), null);
	}

	public void deleteAllApps()
	{
		String deleteSQL = "DELETE FROM packages";
		mDatabase.execSQL(deleteSQL);
	}

	/**
	 * Status 1 rows come before status 0. Within each status, rows sort by app_name ignoring case,
	 * with package_name breaking ties.
	 */
	public List<App> getAllApps()
	{
		List<App> apps = new ArrayList<>();
		String sqlStatement = "SELECT * FROM packages" +
				" ORDER BY status DESC , app_name" +
				" COLLATE NOCASE , package_name";
		Cursor cursor = mDatabase.rawQuery(sqlStatement, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			App app = cursorToApp(cursor);
			apps.add(app);
			cursor.moveToNext();
		}
		cursor.close();
		return apps;
	}

	public int getAppsCount()
	{
		String countQuery = "SELECT COUNT(*) FROM packages";
		Cursor cursor = mDatabase.rawQuery(countQuery, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	public List<App> refreshInstalledApplications(Context context)
	{
		List<App> apps = new ArrayList<>();

		try
		{
			PackageManager packageManager = context.getPackageManager();
			List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(0);

			for(ApplicationInfo applicationInfo : installedApplications)
			{
				// Leaves out the app's own package, so it never gets a row.
				if((applicationInfo.packageName).equals("com.belrorio.notificationhistory"))
				{
					continue;
				}
				String appName = "";
				try
				{
					appName = packageManager.getApplicationLabel(applicationInfo).toString();
				}
				catch (Exception e)
				{
					// Package name but cannot get app name - do nothing
				}
				if(!appExists(applicationInfo.packageName))
				{
					// Create a new record in the database if the package is not in our list yet
					createApp(applicationInfo.packageName, 0, appName);
				}
				else
				{
					updateAppName(appName, applicationInfo.packageName);
				}
			}

			apps = getAllApps();
			// The loop walks a copy, because removing items from apps while iterating over apps
			// would throw ConcurrentModificationException.
			List<App> copiedApps = new ArrayList<>(apps);
			for(App app : copiedApps)
			{
				// Any stored package that AppHelper.packageExists does not find in the installed
				// list is deleted from the table and dropped from the returned list.
				if(!AppHelper.packageExists(installedApplications, app.getPackage_name()))
				{
					deleteApp(app);
					apps.remove(app);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// If an exception happens before getAllApps runs, the result is an empty list, even though
		// some rows may already have been written.
		return apps;
	}

	public App getAppById(long app_id)
	{
		Cursor cursor = mDatabase.query("packages", mAllColumns, "_id = ?",
				new String[] {String.valueOf(app_id)}, null, null, null);
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		App app = cursorToApp(cursor);
		cursor.close();
		return app;
	}

	/**
	 * True when at least one row has this package name, whatever its status.
	 */
	public boolean appExists(String packageName)
	{
		boolean exists = false;
		Cursor cursor = mDatabase.query("packages", new String[]{ "_id" },
				"package_name = ?", new String[] { packageName }, null, null, null);
		if(cursor.moveToFirst())
		{
			exists = cursor.getCount() != 0;
		}
		cursor.close();
		return exists;
	}

	/**
	 * Same check as appExists, but also requires status = 1.
	 */
	public boolean enabledAppExists(String packageName)
	{
		boolean exists = false;
		Cursor cursor = mDatabase.query("packages", new String[]{ "_id" },
				"package_name = ? AND status = 1",
				new String[] { packageName }, null, null, null);
		if(cursor.moveToFirst())
		{
			exists = cursor.getCount() != 0;
		}
		cursor.close();
		return exists;
	}

	/**
	 * Unlike the version in NotificationDAO, this one also reads status and app_name. It returns
	 * null for an empty cursor or when there is no _id column.
	 */
	protected App cursorToApp(Cursor cursor)
	{
		if((cursor == null) || (cursor.getCount() == 0))
		{
			return null;
		}
		App app = new App();

		try
		{
			int id = cursor.getColumnIndex("_id");
			if(id != -1)
			{
				app.set_id(cursor.getLong(id));
			}
			else
			{
				return null;
			}

			int pkgname = cursor.getColumnIndex("package_name");
			if(pkgname != -1)
			{
				app.setPackage_name(cursor.getString(pkgname));
			}

			int status = cursor.getColumnIndex("status");
			if(status != -1)
			{
				app.setStatus(cursor.getInt(status));
			}

			int appName = cursor.getColumnIndex("app_name");
			if(appName != -1)
			{
				app.setApp_name(cursor.getString(appName));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return app;
	}
}
