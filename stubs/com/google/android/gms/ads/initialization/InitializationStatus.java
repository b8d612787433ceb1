// Stand-in for the Mobile Ads SDK: the (empty) status handed to the initialization callback.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
