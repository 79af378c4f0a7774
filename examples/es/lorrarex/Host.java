package es.lorrarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import egle.android.util.ResultAsyncTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The part Android plays around the app under Robolectric: it resolves and starts the activities
 * the app asks for, lets time pass on the main looper, and reads what a screen shows.
 */
public final class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the activity the intent resolves to, through its whole start-up, as Android would.
     */
    public static <T extends Activity> T start(Intent intent) {
        return Host.<T>controller(intent).get();
    }

    /**
     * Starts the activity like start, and returns its controller, with which the host pauses,
     * resumes and destroys it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(Intent intent) {
        setClock();
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalStateException("No activity for " + intent);
            }
            name = info.activityInfo.name;
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(name);
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The next activity intent the app started, or null; requests for permissions are answered
     * by granting them, as a user tapping Allow would.
     */
    public static Intent nextStarted() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                shadowOf(app()).grantPermissions(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
                continue;
            }
            return intent;
        }
        return null;
    }

    /**
     * Lets time pass in steps until the app starts an activity, for at most the given time.
     */
    public static Intent waitForStarted(Duration atMost) {
        for (long waited = 0; waited <= atMost.toMillis(); waited += 100) {
            Intent intent = nextStarted();
            if (intent != null) {
                return intent;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    /**
     * Puts the device on a connected network of the type (ConnectivityManager.TYPE_*), with the
     * mobile subtype given (TelephonyManager.NETWORK_TYPE_*), or on none for a type below 0. The
     * network carries the names a device gives it: "WIFI", or "MOBILE" with its subtype's ("LTE").
     */
    public static void network(int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (type >= 0) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
            info.setSubtype(subtype, type == ConnectivityManager.TYPE_MOBILE ? TelephonyManager.getNetworkTypeName(subtype) : "");
        }
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /**
     * Lets the main looper run, and background work finish, until the condition holds; false when
     * it still does not after the given time.
     */
    public static boolean await(BooleanSupplier condition, Duration atMost) {
        long end = System.currentTimeMillis() + atMost.toMillis();
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Runs the task and returns the result its listener receives, null included.
     */
    public static <R> R result(ResultAsyncTask<R> task) {
        AtomicReference<R> result = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        task.setOnResultListener((t, value) -> {
            result.set(value);
            done.set(true);
        });
        task.execute();
        await(done::get, Duration.ofSeconds(10));
        return result.get();
    }

    /**
     * Sets the device's clock, which the framework reads, to the date the app reads.
     */
    public static void setClock() {
        long behind = System.currentTimeMillis() - ShadowSystem.currentTimeMillis();
        if (behind > 1000) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
        }
    }

    /**
     * Runs what is due on the main looper, creating and starting the services the app asks for,
     * handing enqueued work to its JobIntentService, and destroying the services that stop
     * themselves, until nothing is left to do.
     */
    public static void idle() {
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                more = true;
            }
            while (!HostJobs.queue.isEmpty()) {
                Intent work = HostJobs.queue.remove(0);
                ServiceController<? extends Service> job = service(work.getComponent().getClassName());
                try {
                    Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    onHandleWork.setAccessible(true);
                    onHandleWork.invoke(job.get(), work);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                more = true;
            }
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    it.remove();
                    more = true;
                }
            }
        }
    }

    /**
     * The running service of the class, created if it is not running.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> ServiceController<T> service(String className) {
        if (servicesApp != app()) {
            services.clear();
            servicesApp = app();
        }
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return (ServiceController<T>) controller;
    }

    /**
     * Forgets the running services, as when the app's process ends.
     */
    public static void endProcess() {
        services.clear();
        HostJobs.queue.clear();
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesApp;
    private static int startId;

    /**
     * The texts a screen shows: every visible text of the activity's window and of its dialog.
     */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity
                || dialog instanceof AlertDialog && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private Host() { }
}
