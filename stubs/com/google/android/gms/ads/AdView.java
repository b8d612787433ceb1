// Stand-in for the Mobile Ads SDK: a banner view that keeps the last request and draws nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest lastAdRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        lastAdRequest = request;
    }

    /** The stand-in's own: lets the caller see what was asked for (null before any load). */
    public AdRequest getLastAdRequest() {
        return lastAdRequest;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        lastAdRequest = null;
    }
}
