package com.google.firebase.driver;

import android.app.Activity;

/**
 * Stand-in for the maker's ad service, which is not had here: Init does nothing.
 */
public class Phoenix {

    public static void Init(Activity activity) {
    }
}
