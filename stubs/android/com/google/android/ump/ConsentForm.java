// Stand-in for Google's User Messaging Platform (not served here): a consent form type that is never loaded.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener onDismissed);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
