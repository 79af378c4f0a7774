/*
 * Checks a cold launch with no session: the splash activity started from the launcher intent must
 * start nothing within 1.8 seconds, then start the next activity within a further 0.4 seconds and
 * be finishing. That intent, started by hand, shows the registration form with its phone number
 * label.
 */
package es.lorrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.R;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
    }

    @Test
    public void withoutSessionSplashOpensTheRegisterFormAfterTwoSeconds() {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        SplashActivity splash = Host.start(launch);

        // Together the two waits bracket the two-second delay: nothing is started by 1800 ms, and
        // something is started by 2200 ms.
        assertNull(Host.waitForStarted(Duration.ofMillis(1800)));
        Intent next = Host.waitForStarted(Duration.ofMillis(400));
        assertTrue(splash.isFinishing());

        RegisterActivity register = Host.start(next);
        assertEquals(View.VISIBLE, register.findViewById(R.id.form).getVisibility());
        assertTrue(Host.texts(register).contains(register.getString(R.string.phone_number)));
    }
}
