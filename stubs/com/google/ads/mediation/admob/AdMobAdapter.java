// Stand-in for the Mobile Ads SDK: only the key of the network extras bundle in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
