package com.fennevo.phone.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fennevo.phone.session.CheckFriendsSyncAdapter;

/**
 * Define a Service that returns an IBinder for the
 * sync adapter class, allowing the sync adapter framework to call
 * onPerformSync().
 */
public class CheckFriendsService extends Service {
    // Storage for an instance of the sync adapter
    private static CheckFriendsSyncAdapter checkFriendsSyncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object checkFriendsSyncAdapterLock = new Object();

    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (checkFriendsSyncAdapterLock) {
            // onCreate always runs before onBind, so the adapter exists when the binder is
            // requested.
            if (checkFriendsSyncAdapter == null) {
                // The static adapter outlives this service, so it gets the application context
                // rather than the service itself.
                checkFriendsSyncAdapter = new CheckFriendsSyncAdapter(getApplicationContext(), true);
            }
        }
    }
    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     *
     */
    @Override
    public IBinder onBind(Intent intent) {
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
        return checkFriendsSyncAdapter.getSyncAdapterBinder();
    }
}
