package es.lorrarex.app;

import android.os.Bundle;

import com.fennevo.phone.app.BaseActivity;
import com.fennevo.phone.session.Provisioning;
import com.fennevo.phone.session.Session;

import egle.android.util.Timer;

import es.lorrarex.R;

public class SplashActivity extends BaseActivity {

    private Timer timer;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Session session = Session.from(this);

        // Get the provisioning
        Provisioning provisioning = session.getProvisioning();

        // Opens the dialer directly only when a token and a valid provisioning are stored.
        // Otherwise the splash stays up for two seconds before registration opens.
        if (session.getToken() != null && provisioning != null && provisioning.isValid()) {

            // Start dialer activity
            Launcher.startDialerActivity(SplashActivity.this, true);

            finish();
        } else {

            timer = new Timer(
                    new Timer.OnTimeoutListener() {

                        @Override
                        public void onTimeout(Timer timer) {
                            // Start register activity
                            Launcher.startRegisterActivity(SplashActivity.this, true);

                            finish();
                        }
                    }
            );

            // Single shot, so registration is launched only once.
            timer.setSingleShot(true);

            // Show the splash screen for two seconds
            timer.start(2000);
        }
    }

    /**
     * Leaving the splash stops the timer, so registration opens only while it is shown; onStart
     * starts it again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }
}
