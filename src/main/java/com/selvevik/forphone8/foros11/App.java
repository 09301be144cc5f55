package com.selvevik.forphone8.foros11;

import android.app.Application;

/**
 * Reads the stored settings before any view or receiver asks ContextSessionData for them.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextSessionData.init(this);
    }
}
