package com.google.firebase.driver;

import android.app.Activity;

/**
 * Stand-in for the maker's rating prompt, which is not had here: it never shows, so showRate()
 * returns false and the caller goes on as if the user had dismissed it.
 */
public class RateDialog {

    public static RateDialog build(Activity activity) {
        return new RateDialog();
    }

    public boolean showRate() {
        return false;
    }
}
