/*
 * Initializes Firebase when the process starts and, only if the tracking-id string resource is
 * non-empty, creates one Google Analytics tracker kept in a static field. The static send helpers
 * go through that tracker and do nothing while it is null, so code anywhere in the app can report
 * screens and events without checking whether analytics is set up.
 */
package com.fennevo.phone.app;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.fennevo.phone.R;

public class Application extends MultiDexApplication {
    /**
     * Null until onCreate finds a non-empty tracking id; it stays null for builds that have none.
     */
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        final String ga_trackingId = getString(R.string.ga_trackingId);
        if (!TextUtils.isEmpty(ga_trackingId)) {
            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
            // Hits are queued on the device and sent in batches every 60 seconds.
            googleAnalytics.setLocalDispatchPeriod(60);
            tracker = googleAnalytics.newTracker(ga_trackingId);
        }
    }

    public static void sendGoogleAnalyticsScreenView(@NonNull String screenName) {
        if (tracker != null) {
            // Any exception from setting up or sending the hit is caught and dropped, so a
            // reporting failure never reaches the caller.
            try {
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception e) {
            }
        }
    }

    public static void sendGoogleAnalyticsEvent(@NonNull String category, @NonNull String action, @Nullable String label, @Nullable Long value ) {
        if (tracker != null) {
            try {
                final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory(category);
                builder.setAction(action);
                // Label and value are optional; each is set only when a non-null value is given.
                if (label != null)
                    builder.setLabel(label);
                if (value != null)
                    builder.setValue(value);
                tracker.send(builder.build());
            } catch (Exception e) {
            }
        }
    }
}
