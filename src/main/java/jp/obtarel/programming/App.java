/*
 * Stores itself in a static field during onCreate and initializes PlatformFunctions, so static
 * code can reach the context, resources and app directories. Before onCreate runs, get returns
 * null and getAppContext throws a NullPointerException.
 */
package jp.obtarel.programming;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class App extends Application {
    private static App sInstance;

    public static App get() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        PlatformFunctions.init();
    }

    public int getResourceId(String name, String type) {
        // Looks a resource up by name at run time. An unknown name gives 0, and
        // getResourceStringByNames then throws Resources.NotFoundException.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public String getResourceStringByNames(String name) {
        return getString(getResourceId(name, "string"));
    }

    /** The kids' build keeps its screen out of screenshots, screen recordings and audio capture. */
    public boolean shouldUseSecureWindow() {
        return PEUtils.isDkids();
    }

    public File getAppCacheDir() {
        return getCacheDir();
    }

    public File getAppDocumentDir() {
        return getFilesDir();
    }
}
