/*
 * Application subclass whose onCreate does only the platform's start-up, leaving room for
 * subclasses.
 */
package base;

import android.app.Application;

/**
 * Application base of the kiosk; subclasses add their own start-up work in onCreate.
 */
public class BaseApplication extends Application {

    @Override public void onCreate() {
        super.onCreate();
    }
}
