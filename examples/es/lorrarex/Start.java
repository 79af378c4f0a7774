package es.lorrarex;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app as Android does: the manifest's launcher activity first, then each activity it
 * opens, printing every screen reached. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        Intent intent = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        while (intent != null) {
            Activity activity = Host.start(intent);
            System.out.println("== " + activity.getClass().getName());
            for (String text : Host.texts(activity)) {
                System.out.println("   " + text);
            }
            intent = Host.waitForStarted(Duration.ofSeconds(5));
        }
    }
}
