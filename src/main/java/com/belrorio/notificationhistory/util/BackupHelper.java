package com.belrorio.notificationhistory.util;

import android.content.Context;

import com.belrorio.notificationhistory.dao.DBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backs up the database file into the app's external files folder and restores it from there.
 */
public class BackupHelper {
    /**
     * Raised by a restore, since the database file was replaced; ListNotificationsActivity.onResume
     * then reopens its DAOs, reloads the list and clears it.
     */
    public static boolean dataChanged = false;

    public static File getBackupFile(Context context) {
        return new File(context.getExternalFilesDir(null), DBHelper.DATABASE_NAME);
    }

    /** Returns the backup file written. */
    public static File backup(Context context) throws IOException {
        File backupFile = getBackupFile(context);
        copyFile(context.getDatabasePath(DBHelper.DATABASE_NAME), backupFile);
        return backupFile;
    }

    /** False, changing nothing, when there is no backup file. */
    public static boolean restore(Context context) throws IOException {
        File backupFile = getBackupFile(context);
        if (!backupFile.exists()) {
            return false;
        }
        copyFile(backupFile, context.getDatabasePath(DBHelper.DATABASE_NAME));
        dataChanged = true;
        return true;
    }

    private static void copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
