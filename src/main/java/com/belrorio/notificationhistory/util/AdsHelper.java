/*
 * Maps between the stored consent code and ConsentStatus, and builds ad requests from it.
 * setConsentStatus writes 2 or 1, and getConsentStatus reads the code back with 0 as the default.
 * isPersonalizedAds is true only for PERSONALIZED, so while consent is unknown a caller passing
 * its result to getAdRequest gets non-personalized requests.
 */
package com.belrorio.notificationhistory.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * The user's ads consent, stored in the "preferences" file as "consent_status" (0 unknown,
 * 1 non-personalized, 2 personalized), and the ad requests built from it.
 */
public class AdsHelper {
    public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
        return consentStatus == ConsentStatus.PERSONALIZED;
    }

    public static boolean isPersonalizedAds(Context context) {
        return isPersonalizedAds(getConsentStatus(context));
    }

    public static void setConsentStatus(Context context, boolean personalizedAds) {
        // Writes only 1 or 2, so once set the status cannot go back to UNKNOWN through this
        // method.
        Globals.savePreferences("consent_status", personalizedAds ? 2 : 1, "preferences", context);
    }

    public static ConsentStatus getConsentStatus(Context context) {
        switch (Globals.loadIntPreferences("consent_status", "preferences", context, 0)) {
            case 1:
                return ConsentStatus.NON_PERSONALIZED;
            case 2:
                return ConsentStatus.PERSONALIZED;
            // A missing key (default 0) and any other stored number both map to UNKNOWN.
            default:
                return ConsentStatus.UNKNOWN;
        }
    }

    /** Non-personalized requests carry npa=1 in the AdMob network extras. */
    public static AdRequest getAdRequest(boolean personalizedAds) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!personalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
