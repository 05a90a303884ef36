/*
 * Keeps a static reference to the running Application, stored from onCreate, so code without its
 * own Context, such as TrimmerView, can reach one through Companion.getInstance().
 */
package com.belnelia.ringtonemaker.Application;

import android.app.Application;

public final class MyApp extends Application {

    private static MyApp instance;

    // Companion Class

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {}

        private final void storeInstance(MyApp application) {

            instance = application;
        }

        /**
         * Null until onCreate has run.
         */
        public final MyApp getInstance() {
            return instance;
        }

    }

    @Override public void onCreate() {
        super.onCreate();

        Companion.storeInstance(this);
    }

}
