/*
 * A linear scan that tells whether a package name appears among the given ApplicationInfo entries;
 * an empty list gives false.
 */
package com.belrorio.notificationhistory.util;

import android.content.pm.ApplicationInfo;

import java.util.List;

public class AppHelper {
    public static boolean packageExists(List<ApplicationInfo> applications, String packageName) {
        for (ApplicationInfo applicationInfo : applications) {
            if (applicationInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
