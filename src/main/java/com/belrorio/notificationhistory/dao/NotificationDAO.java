/*
 * Stores and reads captured notifications in the "notifications" table of the database that
 * DBHelper opens, and lists the packages that have stored notifications. The constructor opens a
 * writable connection, and every method then uses that same mDatabase until close() is called.
 * Writes either map a Notification to column values or run SQL built from the arguments. Most
 * reads sort by post_time, oldest first, and turn each row into a Notification through
 * cursorToNotification. getAllApps groups the rows by package and adds each app label from the
 * PackageManager.
 */
package com.belrorio.notificationhistory.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.notificationhistory.model.App;
import com.belrorio.notificationhistory.model.Notification;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NotificationDAO
{
	public static final String TAG = "NotificationDAO";
	private SQLiteDatabase mDatabase;
	private DBHelper mDbHelper;
	private Context mContext;
	/**
	 * cursorToNotification finds columns by name, not by these positions, so the order here
	 * matters only to code that reads by index.
	 */
	public static String[] mAllColumns = {
			"_id",                   //0
			"package_name",          //1
			"title",                 //2
			"text_lines",            //3
			"text",                  //4
			"sub_text",              //5
			"ticker_text",           //6
			"large_icon",            //7
			"small_icon",            //8
			"notification_id",       //9
			"post_time",             //10
			"read"                   //11
	};

	/**
	 * The connection is opened here, so the object can be used straight away; if open() fails, the
	 * exception is only printed and mDatabase stays null.
	 */
	public NotificationDAO(Context context)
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
	 * Sets the given column to the value on every row. field is pasted into the SQL as it is, so
	 * it must be a real column name such as "read".
	 */
	public void updateAllNotifications(int read, String field)
	{
		String updateSQL = "UPDATE notifications SET " + field + " = " + String.valueOf(read);
		mDatabase.execSQL(updateSQL);
	}

	/**
	 * Same as updateAllNotifications, but only for the row whose _id equals id; an unknown id
	 * changes nothing.
	 */
	public void updateNotification(int read, long id, String field)
	{
		String updateSQL = "UPDATE notifications SET " + field + " = " + String.valueOf(read) +
				" WHERE _id = " + String.valueOf(id);
		mDatabase.execSQL(updateSQL);
	}

	/**
	 * Returns the new row's _id, or -1 when notification is null or SQLiteDatabase.insert fails.
	 */
	public long addNotification(Notification notification)
	{
		if(notification == null)
		{
			return -1;
		}
		ContentValues values = getNotificationContentValues(notification);
		return mDatabase.insert("notifications", null, values);
	}

	/**
	 * _id is left out, so an insert always gets a fresh id from the table; resetPrimaryKey depends
	 * on this to renumber rows.
	 */
	public ContentValues getNotificationContentValues(Notification notification)
	{
		ContentValues values = new ContentValues();
		values.put("package_name", notification.getPackageName());
		values.put("title", notification.getTitle());
		values.put("text_lines", notification.getTextLines());
		values.put("text", notification.getText());
		values.put("sub_text", notification.getSubText());
		values.put("ticker_text", notification.getTickerText());
		values.put("large_icon", notification.getLargeIcon());
		values.put("small_icon", notification.getSmallIcon());
		values.put("notification_id", notification.getNotificationId());
		values.put("post_time", notification.getPostTime());
		values.put("read", notification.getRead());
		return values;
	}

	public void deleteNotification(Notification notification)
	{
		mDatabase.delete("notifications", "_id = " + notification.get_id(), null);
	}

	public void deleteAllNotifications()
	{
		String deleteSQL = "DELETE FROM notifications";
		mDatabase.execSQL(deleteSQL);
	}

	/**
	 * selectedIds becomes the IN list unchanged, so it must be comma-separated numbers: "3,7,9"
	 * deletes those three rows.
	 */
	public void deleteAllSelectedNotifications(String selectedIds)
	{
		String deleteSQL = "DELETE FROM notifications WHERE _id IN (" + selectedIds + ")";
		mDatabase.execSQL(deleteSQL);
	}

	/**
	 * String.valueOf turns a null packageName into the text "null", so a null argument matches
	 * only rows whose package_name is that text.
	 */
	public void deleteAllNotifications(String packageName)
	{
		String deleteSQL = "DELETE FROM notifications WHERE "
				+ "package_name = ?";
		mDatabase.execSQL(deleteSQL, new Object[] {String.valueOf(packageName)});
	}

	/**
	 * Deletes the n rows with the smallest post_time: with 25 rows and n = 10, the 15 newest
	 * remain. n = 0 deletes nothing.
	 */
	public void deleteFirstNNotifications(int n)
	{
		String deleteSQL = "DELETE FROM notifications WHERE _id" +
				" IN (SELECT _id FROM notifications" +
				" ORDER BY post_time LIMIT " + String.valueOf(n) + ")";
		mDatabase.execSQL(deleteSQL);
	}

	/**
	 * An empty table gives an empty list, because isAfterLast is already true after moveToFirst.
	 */
	public List<Notification> getAllNotifications()
	{
		List<Notification> notifications = new ArrayList<>();
		Cursor cursor = mDatabase.query("notifications", mAllColumns,
				null, null, null, null, "post_time ASC");
		if(cursor != null)
		{
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				Notification notification = cursorToNotification(cursor);
				notifications.add(notification);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return notifications;
	}

	public List<Notification> getAllNotifications(String query)
	{
		List<Notification> notifications = new ArrayList<>();
		// The same pattern fills all six placeholders, so query matches as a substring in any of
		// the six text columns. Any % or _ inside query acts as a LIKE wildcard.
		String[] selectionArgs = { "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%"};
		Cursor cursor = mDatabase.query("notifications", mAllColumns,
				"package_name LIKE ? OR " +
						"title LIKE ? OR " +
						"text_lines LIKE ? OR " +
						"text LIKE ? OR " +
						"sub_text LIKE ? OR " +
						"ticker_text LIKE ?",
				selectionArgs, null, null, "post_time ASC");
		if(cursor != null)
		{
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				Notification notification = cursorToNotification(cursor);
				notifications.add(notification);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return notifications;
	}

	/**
	 * selection is used as the WHERE clause as given, and selectionArgs supplies the values for
	 * its ? placeholders.
	 */
	public List<Notification> getAllNotifications(String selection, String[] selectionArgs)
	{
		List<Notification> notifications = new ArrayList<>();
		Cursor cursor = mDatabase.query("notifications", mAllColumns,
				selection, selectionArgs, null, null, "post_time ASC");
		if(cursor != null)
		{
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				Notification notification = cursorToNotification(cursor);
				notifications.add(notification);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return notifications;
	}

	/**
	 * Builds one App per distinct package_name. The _id comes from one row of that group. Any
	 * failure stops the loop and returns the apps collected so far.
	 */
	public List<App> getAllApps()
	{
		List<App> apps = new ArrayList<>();

		try
		{
			PackageManager packageManager = mContext.getPackageManager();
			String sqlStatement = "SELECT DISTINCT package_name, _id" +
					" FROM notifications GROUP BY package_name";
			Cursor cursor = mDatabase.rawQuery(sqlStatement, null);

			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				App app = cursorToApp(cursor);
				// The label stays "" when the package can no longer be looked up, for example
				// because it has been uninstalled.
				String appName = "";
				try
				{
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(app.getPackage_name(), 0);
					appName = packageManager.getApplicationLabel(applicationInfo).toString();
				}
				catch(Exception e)
				{
					// Do nothing
				}
				app.setApp_name(appName);
				apps.add(app);
				cursor.moveToNext();
			}

			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return apps;
	}

	/**
	 * Returns null when no row has this id, because cursorToNotification returns null for an empty
	 * cursor.
	 */
	public Notification getNotificationById(long id)
	{
		Cursor cursor = mDatabase.query("notifications", mAllColumns, "_id = ?",
				new String[] {String.valueOf(id)}, null, null, null);
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		Notification notification = cursorToNotification(cursor);
		cursor.close();
		return notification;
	}

	public Notification getLastNotification(String packageName, int notificationId, long postTime)
	{
		// Most recent matching notification posted within 15 seconds of postTime
		String selectSQL = "SELECT * FROM notifications" +
				" WHERE " + String.valueOf(postTime) + " - post_time <= " + String.valueOf(15000L) +
				" AND package_name = ?" +
				" AND notification_id = " + String.valueOf(notificationId) +
				" ORDER BY post_time DESC LIMIT 1";
		Cursor cursor = mDatabase.rawQuery(selectSQL, new String[] {String.valueOf(packageName)});
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		Notification notification = cursorToNotification(cursor);
		cursor.close();
		return notification;
	}

	public int getNotificationsCount()
	{
		String countQuery = "SELECT COUNT(*) FROM notifications";
		Cursor cursor = mDatabase.rawQuery(countQuery, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Renumbers _id to 1..n. All rows are copied into memory first, because the table is emptied
	 * before they are reinserted in the order the SELECT returned them. It is one transaction, so
	 * a failure on the way leaves the table as it was.
	 */
	public void resetPrimaryKey()
	{
		mDatabase.beginTransaction();
		try
		{
			List<Notification> notifications = new ArrayList<>();
			Cursor cursor = mDatabase.rawQuery("SELECT * FROM notifications", null);
			if(cursor.moveToFirst())
			{
				do
				{
					notifications.add(cursorToNotification(cursor));
				}
				while(cursor.moveToNext());
			}
			cursor.close();

			mDatabase.execSQL("DELETE FROM notifications");
			// Clearing the AUTOINCREMENT counter makes the reinserted rows start again at _id 1;
			// without this, the numbering would continue after the old highest id.
			mDatabase.execSQL("DELETE FROM sqlite_sequence WHERE name = 'notifications'");

			for(Notification notification : notifications)
			{
				// These values exclude _id, so each insert takes the next number in the order of
				// the list.
				ContentValues values = getNotificationContentValues(notification);
				mDatabase.insertOrThrow("notifications", null, values);
			}
			mDatabase.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			mDatabase.endTransaction();
		}
	}

	/**
	 * Reads the row the cursor is on. It returns null for a null or empty cursor, or when there is
	 * no _id column; every other column is optional. If a read throws, the Notification is
	 * returned with only the fields set up to that point.
	 */
	private Notification cursorToNotification(Cursor cursor)
	{
		if((cursor == null) || (cursor.getCount() == 0))
		{
			return null;
		}
		Notification notification = new Notification();

		try
		{
			int id = cursor.getColumnIndex("_id");
			if(id != -1)
			{
				notification.set_id(cursor.getLong(id));
			}
			else
			{
				return null;
			}

			int pkgname = cursor.getColumnIndex("package_name");
			if(pkgname != -1)
			{
				notification.setPackageName(cursor.getString(pkgname));
			}

			int title = cursor.getColumnIndex("title");
			if(title != -1)
			{
				notification.setTitle(cursor.getString(title));
			}

			int textLines = cursor.getColumnIndex("text_lines");
			if(textLines != -1)
			{
				notification.setTextLines(cursor.getString(textLines));
			}

			int text = cursor.getColumnIndex("text");
			if(text != -1)
			{
				notification.setText(cursor.getString(text));
			}

			int subtext = cursor.getColumnIndex("sub_text");
			if(subtext != -1)
			{
				notification.setSubText(cursor.getString(subtext));
			}

			int tickertext = cursor.getColumnIndex("ticker_text");
			if(tickertext != -1)
			{
				notification.setTickerText(cursor.getString(tickertext));
			}

			int largeIcon = cursor.getColumnIndex("large_icon");
			if (largeIcon != -1)
			{
				notification.setLargeIcon(cursor.getBlob(largeIcon));
			}

			int smallIcon = cursor.getColumnIndex("small_icon");
			if (smallIcon != -1)
			{
				notification.setSmallIcon(cursor.getBlob(smallIcon));
			}

			int notificationId = cursor.getColumnIndex("notification_id");
			if(notificationId != -1)
			{
				notification.setNotificationId(cursor.getInt(notificationId));
			}

			int postTime = cursor.getColumnIndex("post_time");
			if(postTime != -1)
			{
				notification.setPostTime(cursor.getLong(postTime));
			}

			int isRead = cursor.getColumnIndex("read");
			if(isRead != -1)
			{
				notification.setRead(cursor.getInt(isRead));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return notification;
	}

	/**
	 * Fills in only _id and package_name, which are the two columns that getAllApps selects; the
	 * app name is added by the caller.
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
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return app;
	}
}
