/*
 * Keeps app-wide state on the Application object (services, edition and archive lists, newsstand
 * container, login response), reachable from any Context through getInstance. On start it updates
 * the security provider through Play Services, restores the saved Services, records the app start
 * in Stats and registers lifecycle callbacks. The callbacks detect backgrounding: each pause
 * schedules a 500 ms task that reports the app as backgrounded, and any resume inside that window
 * cancels it. A later resume of the same activity reports a resume. While
 * setPermissionRequest(true) is in effect, both callbacks do nothing.
 */
package it.taldalor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import it.taldalor.gele.models.LoginResponse;
import it.taldalor.gele.stats.Stats;
import it.taldalor.hydra.ArchiveList;
import it.taldalor.hydra.EditionList;
import it.taldalor.hydra.Services;
import it.taldalor.hydra.newsstand.NewsstandContainer;
import it.taldalor.utility.DSLog;

public class DSApplication extends MultiDexApplication {

    public static final String ARG_EDITIONS_LIST = "ARG_EDITIONS_LIST";
    /**
     * Local class name of the activity that was paused last. onActivityResumed compares against it
     * to tell a return from background from a move to another screen.
     */
    private String currentActivity;
    private static final String TAG = "DSApplication";
    private Services services;
    private EditionList editionLists;
    private ArchiveList archiveList;
    private NewsstandContainer newsstandContainer;
    private LoginResponse loginResponse;
    private Handler handler;
    /**
     * Becomes true only after the delayed background task has run. It is reset on the next resume,
     * so at most one resume event follows each background event.
     */
    private boolean resumeApp = false;
    /**
     * When true, pauses and resumes are ignored, so no background task is scheduled or cancelled
     * and nothing is reported.
     */
    private boolean permissionRequest = false;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Failures are only printed and startup continues, so the rest of onCreate always
            // runs.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        services = Services.loadObject(getApplicationContext());
        Stats.applicationStart(getApplicationContext());
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        // Handler() binds to the Looper of the calling thread, which is the main thread in
        // Application.onCreate, so the delayed task runs there.
        handler = new Handler();
    }

    public static DSApplication getInstance(Context context) {
        // The cast succeeds only if the manifest declares this class as the application class.
        return (DSApplication) context.getApplicationContext();
    }

    /**
     * A non-null value is kept in memory and saved. Null clears only the in-memory copy; whatever
     * was saved before stays on disk.
     */
    public void setService(Services services) {
        this.services = services;
        if (services != null)
            services.saveObject(getApplicationContext());
    }

    public void setEditionLists(EditionList editionLists) {
        this.editionLists = editionLists;
    }

    public void setArchiveList(ArchiveList archiveList) {
        this.archiveList = archiveList;
    }

    public String getService(String name) {
        if (services == null)
            return null;
        return services.getService(name);
    }

    public Services getServices() {
        return services;
    }

    public EditionList getEditionLists() {
        return editionLists;
    }

    public void setNewsstandContainer(NewsstandContainer newsstandContainer) {
        this.newsstandContainer = newsstandContainer;
    }

    public NewsstandContainer getNewsstandContainer() {
        return newsstandContainer;
    }

    public ArchiveList getArchiveList() {
        return archiveList;
    }

    public void setLoginResponse(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;
    }

    public LoginResponse getLoginResponse() {
        return loginResponse;
    }

    public boolean isAuth() {
        // Returns false while no login response has been stored.
        return loginResponse != null && loginResponse.isAuth();
    }

    public boolean isOffline() {
        // Returns true if any of the three pieces is missing. For example, with services loaded
        // but no login yet, the app counts as offline.
        return services == null || loginResponse == null || newsstandContainer == null;
    }

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (!permissionRequest) {
                // Pausing MainActivity and resuming MainActivity gives true. Pausing it and then
                // resuming a different activity, as in normal navigation, gives false.
                boolean backFromBackground = activity.getLocalClassName().equals(currentActivity);
                DSLog.d(TAG, "onActivityResumed " + activity.getLocalClassName() + " backFromBackground " + backFromBackground);
                if (backFromBackground && resumeApp) {
                    Stats.resumeApp(activity);
                }
                // Cancels the pending background task. A pause followed by a resume within 500 ms,
                // such as a screen change, is therefore never reported as backgrounding.
                handler.removeCallbacksAndMessages(null);
                resumeApp = false;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (!permissionRequest) {
                DSLog.d(TAG, "onActivityPaused " + activity.getLocalClassName());
                currentActivity = activity.getLocalClassName();
                // The task only runs if no resume arrives within 500 ms. It sets resumeApp so that
                // the next resume of the same activity is reported.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resumeApp = true;
                        Stats.backgroundApp(activity);
                        DSLog.d(TAG, "Background called ");
                    }
                }, 500);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

    };

    public void setPermissionRequest(boolean permissionRequest) {
        this.permissionRequest = permissionRequest;
    }
}
