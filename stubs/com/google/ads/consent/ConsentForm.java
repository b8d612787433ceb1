// Stand-in for the Consent SDK: the consent form is a plain AlertDialog listing
// the options enabled on the builder.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class ConsentForm {

    public static final class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }

    private static final String PERSONALIZED = "Personalized ads";
    private static final String NON_PERSONALIZED = "Non-personalized ads";
    private static final String AD_FREE = "Ad-free";

    private final Context context;
    private final ConsentFormListener listener;
    private final List<String> options = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        if (builder.personalized) {
            options.add(PERSONALIZED);
        }
        if (builder.nonPersonalized) {
            options.add(NON_PERSONALIZED);
        }
        if (builder.adFree) {
            options.add(AD_FREE);
        }
    }

    public void load() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        dialog = new AlertDialog.Builder(context)
                .setTitle("Ads")
                .setCancelable(false)
                .setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        choose(options.get(which));
                    }
                })
                .create();
        dialog.show();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormOpened();
            }
        });
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void choose(String option) {
        final ConsentStatus status;
        final boolean prefersAdFree = AD_FREE.equals(option);
        if (PERSONALIZED.equals(option)) {
            status = ConsentStatus.PERSONALIZED;
        } else if (NON_PERSONALIZED.equals(option)) {
            status = ConsentStatus.NON_PERSONALIZED;
        } else {
            status = ConsentStatus.UNKNOWN;
        }
        if (!prefersAdFree) {
            ConsentInformation.getInstance(context).setConsentStatus(status);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormClosed(status, prefersAdFree);
            }
        });
    }

    /** Posts a listener callback to the main looper, if there is a listener. */
    private void post(Runnable callback) {
        if (listener != null) {
            handler.post(callback);
        }
    }
}
