package com.belrorio.notificationhistory.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the one database that holds the notifications table (NotificationDAO) and the packages
 * table (PackageDAO). The notifications key is AUTOINCREMENT, so it has the sqlite_sequence entry
 * that NotificationDAO.resetPrimaryKey clears.
 */
public class DBHelper extends SQLiteOpenHelper
{
	public static final String DATABASE_NAME = "notificationhistory.db";
	private static final int DATABASE_VERSION = 1;

	private static final String SQL_CREATE_TABLE_NOTIFICATIONS = "CREATE TABLE notifications ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "package_name TEXT, "
			+ "title TEXT, "
			+ "text_lines TEXT, "
			+ "text TEXT, "
			+ "sub_text TEXT, "
			+ "ticker_text TEXT, "
			+ "large_icon BLOB, "
			+ "small_icon BLOB, "
			+ "notification_id INTEGER, "
			+ "post_time INTEGER, "
			+ "read INTEGER DEFAULT 0)";

	private static final String SQL_CREATE_TABLE_PACKAGES = "CREATE TABLE packages ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "package_name TEXT, "
			+ "status INTEGER DEFAULT 0, "
			+ "app_name TEXT)";

	public DBHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Without write-ahead logging every commit is in the database file itself, which
		// BackupHelper copies whole.
		setWriteAheadLoggingEnabled(false);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(SQL_CREATE_TABLE_NOTIFICATIONS);
		database.execSQL(SQL_CREATE_TABLE_PACKAGES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
	}
}
