/*
 * Static helpers that the app's screens share: blank checks, broadcasts kept inside this app, the
 * listener-access check, SharedPreferences reads and writes, the soft keyboard, toasts, the
 * clipboard and intents aimed at other apps. Each intent helper that targets another app passes
 * its intent to the private startExternalActivity, which turns a failed start into an error toast
 * instead of a crash. isPremiumUser and isRequestLocationInEeaOrUnknown read fixed files and keys
 * that other code writes, and both give false until a value is saved. The class holds no state of
 * its own.
 */
package com.belrorio.notificationhistory.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.belrorio.notificationhistory.R;

import java.util.List;

public class Globals {

    /** Not null and not blank. */
    public static boolean isValidValue(String value) {
        // Trimming first means whitespace alone is rejected: " " trims to "" and gives false.
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isValidValue(CharSequence value) {
        // Null is checked before toString so it gives false rather than throwing; any CharSequence
        // then meets the same blank rule as a String.
        return value != null && isValidValue(value.toString());
    }

    /** Not null and not empty. */
    public static boolean isValidValue(CharSequence[] values) {
        // Only the length is checked, so an array of blank or null elements still counts as valid.
        return values != null && values.length > 0;
    }

    public static boolean isValidValue(List<?> values) {
        // As with arrays, the elements themselves are not inspected.
        return values != null && !values.isEmpty();
    }

    /** {"a", "b"} with "\n" gives "a\nb". */
    public static String getTextFromArray(CharSequence[] values, String separator) {
        // A single element comes back with no separator, and an empty array gives an empty string.
        return TextUtils.join(separator, values);
    }

    /** Sent to this app only, where ListNotificationsActivity's receiver gets it. */
    public static void sendGenericBroadcast(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        // Restricting the intent to this package keeps other apps from receiving the action and
        // its extras.
        intent.setPackage(context.getPackageName());
        // Extras are optional; null sends the bare action.
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent);
    }

    /** True when the user has granted this app notification listener access. */
    public static boolean isNLServiceRunning(Context context) {
        // The check is per package, so any enabled listener component of this app makes it true.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static void savePreferences(String key, boolean value, String prefsFile, Context context) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a read right after sees the new value.
        context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void savePreferences(String key, int value, String prefsFile, Context context) {
        context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    /**
     * defaultValue is returned when the key was never saved.
     */
    public static int loadIntPreferences(String key, String prefsFile, Context context, int defaultValue) {
        return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    /** The flag that ListNotificationsActivity.queryPurchases saves from the purchases billing reports. */
    public static boolean isPremiumUser(Context context) {
        // With nothing saved the user counts as non-premium.
        return context.getSharedPreferences("inapp", Context.MODE_PRIVATE)
                .getBoolean("com.belrorio.notificationhistory.inapp.premium", false);
    }

    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        // Absent means false, so ads are treated as outside the EEA until the flag is written.
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("is_eea_or_unknown", false);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed through the window token of the given view, so that view has to
        // be attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly made by the user, and the input method
        // may decline it.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void startGenericActivity(Activity activity, Bundle extras, int flags, Class<?> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The flags are added to the intent's existing ones; passing 0 adds none.
        intent.addFlags(flags);
        activity.startActivity(intent);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network; that is treated as
        // offline rather than dereferenced.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Opens uri with action, for example a link in the browser or the store. */
    public static void startExternalActivity(String uri, String action, Activity activity) {
        // Uri.parse does not validate, so a uri that no app can handle ends in the error toast of
        // the private overload.
        startExternalActivity(new Intent(action, Uri.parse(uri)), activity);
    }

    /** Shares text as plain text. */
    public static void startExternalActivity(String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startExternalActivity(intent, activity);
    }

    public static void showToastMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getStringFromResources(int id, Context context) {
        return context.getResources().getString(id);
    }

    public static void startEmailActivity(Activity activity, String[] to, String subject, String body) {
        // ACTION_SENDTO with a bare "mailto:" limits the chooser to email apps, while the
        // recipients travel in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startExternalActivity(intent, activity);
    }

    /** The app's name and version, e.g. "Notification History 1.0". */
    public static String getSupportEmailSubject(Activity activity) {
        String subject = activity.getString(R.string.app_name);
        try {
            // If the lookup fails, the subject stays as the app name alone.
            subject += " " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return subject;
    }

    /** Launches the app, or says it cannot be opened. */
    public static void openApp(Activity activity, String packageName) {
        // The launch intent is null when the package is not installed or has no launcher activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            showToastMessage(getStringFromResources(R.string.app_cannot_be_opened, activity), activity);
            return;
        }
        startExternalActivity(intent, activity);
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The app name serves as the clip's label, and the toast confirms the copy.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
        showToastMessage(getStringFromResources(R.string.copied_to_clipboard, context), context);
    }

    /** Starts the intent, or says something went wrong when no app takes it. */
    private static void startExternalActivity(Intent intent, Activity activity) {
        try {
            // Every exception is caught, including the one thrown when no app takes the intent, so
            // the user sees a toast instead of a crash.
            activity.startActivity(intent);
        } catch (Exception e) {
            showToastMessage(getStringFromResources(R.string.error, activity), activity);
        }
    }
}
