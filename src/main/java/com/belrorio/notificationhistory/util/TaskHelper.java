/*
 * Starts an AsyncTask on an executor picked by name on Honeycomb and later, and through plain
 * execute on older versions.
 */
package com.belrorio.notificationhistory.util;

import android.os.AsyncTask;
import android.os.Build;

public class TaskHelper {
    public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task, String executor) {
        // Passes a null array, so the task receives null params rather than an empty array.
        execute(task, executor, (P[]) null);
    }

    public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task, String executor, P... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A null executor string throws NullPointerException here.
            switch (executor) {
                // Unknown executor names fall back to the thread pool.
                case "THREAD_POOL_EXECUTOR":
                default:
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    break;
                case "SERIAL_EXECUTOR":
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
                    break;
            }
        } else {
            // Before Honeycomb, the executor name is ignored.
            task.execute(params);
        }
    }
}
