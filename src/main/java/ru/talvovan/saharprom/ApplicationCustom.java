/*
 * Sets up process-wide state at launch and tracks whether any activity is on screen. onCreate
 * stores the application context in a static field, installs a default uncaught-exception handler,
 * logs the DB and Container state, clears the camera temp dirs and calls RVS.initSSL. The
 * lifecycle callbacks count started activities. The first start logs a move to the foreground and
 * removes notifications once per process, and the last stop logs a move to the background and
 * invalidates the badge count.
 */
package ru.talvovan.saharprom;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.CameraUtils;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ThreadExceptionHandler;

public class ApplicationCustom extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Null until onCreate assigns it, so getAppContext, getValidContext and getAppTheme return
     * null if they are called earlier.
     */
    public static Context ownContext = null;

    /**
     * The number of activities started but not yet stopped. It is static so that getIsAppActive
     * can read it without an instance, and any value above 0 means the app is in the foreground.
     */
    private static int activityReferences = 0;
    /**
     * Copied from each stopping activity, so a stop caused by a configuration change such as
     * rotation is not reported as going to the background.
     */
    private boolean isActivityChangingConfigurations = false;

    /**
     * Cleared on the first foreground transition, so notifications are removed at most once per
     * process and later returns to the foreground leave them alone.
     */
    private boolean needToRemoveNotificationsOnAppStart = true;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before onCreate runs, so classes in those files can be
        // used from onCreate onward.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ownContext = getApplicationContext();

        Thread.setDefaultUncaughtExceptionHandler(new ThreadExceptionHandler(getApplicationContext()));

        RVSLog.logServiceMsg("app start");

        RVSLog.logWarning("ACOnCr", "app started");
        RVSLog.logWarning("ACOnCr", DB.getOwnStateForLog());
        RVSLog.logWarning("ACOnCr", Container.getOwnStateForLog());

        registerActivityLifecycleCallbacks(this);

        CameraUtils.clearTempDirs();

        RVS.initSSL();

    }

    public static Context getAppContext() {
        return ownContext;
    }

    public static Resources.Theme getAppTheme() {
        if(null == ownContext)
            return null;

        return ownContext.getTheme();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: A starts (0 to 1, foreground logged). A opens B: B starts (1 to 2) and A stops
        // (2 to 1), so nothing is logged. Leaving B takes the count 1 to 0 and logs the background
        // once.
        if (++activityReferences == 1 && !isActivityChangingConfigurations) {
            RVSLog.logInfo("APPCUST", String.format("app -> to foreground isActive=%s", RVS.getIsApplicationActive()));
            if(needToRemoveNotificationsOnAppStart) {
                needToRemoveNotificationsOnAppStart = false;
                try{
                    // A failure here is swallowed, and the flag is already cleared, so there is no
                    // retry on a later start.
                    RVS.removeNotifications();
                } catch (Exception ignored){
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) {

        if(null == activity)
            return;

        isActivityChangingConfigurations = activity.isChangingConfigurations();

        if (--activityReferences == 0 && !isActivityChangingConfigurations) {
            RVSLog.logInfo("APPCUST", String.format("app -> to background isActive=%s", RVS.getIsApplicationActive()));
            ApplicationNotificationManager.invalidateApplicationBadgeCount("app->bg");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    public static boolean getIsAppActive() {
        return (activityReferences > 0);
    }

    public static Context getValidContext(Context context){
        return (null != context) ? context : getAppContext();
    }

}
