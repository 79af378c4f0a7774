/*
 * Robolectric tests of the screen shown after a call ends, which is opened with a phone number and
 * a disconnect code. setUp starts a fresh app process, grants the call, contacts and audio
 * permissions, reports a Wi-Fi network, and counts every media source the app prepares, so a test
 * can tell that a spoken prompt was played. Each test reads the latest alert dialog and the last
 * played tone from Robolectric's shadows. A code that has nothing to show is seen as the activity
 * finishing at once. One test ends a real call after a push has been stored, so the screen gets
 * code 200 from CallActivity.
 */
package es.lorrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.fennevo.phone.app.CallActivity;
import com.fennevo.phone.notification.MessagingService;
import com.fennevo.phone.sip.SipManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.R;
import es.lorrarex.SignUp;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CallDisconnectTest {

    /**
     * Incremented once for each data source that a MediaPlayer looks up. JUnit builds a new
     * instance for each test, so every test starts this at 0.
     */
    private final AtomicInteger prompts = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        Host.network(ConnectivityManager.TYPE_WIFI, 0);
        // MediaInfo(1000, 0) reports a 1000 ms duration and no preparation delay. Preparing a
        // prompt therefore succeeds at once, and each call bumps prompts.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            prompts.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /**
     * The number is fixed and only the code varies, so each open shows how one code is handled.
     */
    private static CallDisconnectActivity open(int code) {
        return Host.start(new Intent(Host.app(), CallDisconnectActivity.class)
                .putExtra(CallDisconnectActivity.EXTRA_PHONE_NUMBER, "+34911000010")
                .putExtra(CallDisconnectActivity.EXTRA_DISCONNECT_CODE, code));
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Reads the type of the last entry in the played-tones list. If no tone was played, get(-1)
     * throws, which makes the calling assertion fail.
     */
    private static int lastTone() {
        return ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type();
    }

    @Test
    public void aNormalHangUpShowsTheStoredFutureNotification() throws Exception {
        // A session is needed so that the push is accepted and stored, then shown after a normal
        // hang-up.
        SignUp.session("34600800001");
        Bundle push = new Bundle();
        push.putString("fennevoMessageType", "7");
        push.putString("title", "Top up");
        push.putString("body", "Your balance is low");
        push.putString("cmd0", "lorrarex://share");
        Host.<MessagingService>service(MessagingService.class.getName()).get().onMessageReceived(new RemoteMessage(push));
        Host.idle();

        CallActivity call = Host.start(new Intent(Intent.ACTION_VIEW, CallActivity.newCallUri(Host.app(), "+34911000010")));
        // Advances the main looper's clock by 1100 ms, so the call has been up for over a second
        // before it is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // the call ends normally (200)
        SipManager.getInstance(Host.app()).close();
        Host.idle();
        assertTrue(call.isFinishing());
        // The intent that the call screen started as it finished.
        Intent screen = Host.nextStarted();
        assertEquals(200, screen.getIntExtra(CallDisconnectActivity.EXTRA_DISCONNECT_CODE, -1));

        CallDisconnectActivity activity = Host.start(screen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your balance is low", message());
        // The positive button carries the share label because the stored push's cmd0 is the share
        // URI.
        assertEquals(activity.getString(R.string.share), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // read once: the next normal hang-up shows nothing
        assertTrue(open(200).isFinishing());
    }

    @Test
    public void eachCodeGroupShowsItsDialogAndSound() {
        // 486 shows the busy message with the busy tone. After 10 s of looper time the screen
        // closes by itself, without a click.
        CallDisconnectActivity busy = open(486);
        assertEquals(busy.getString(R.string.sip_disconnect_busy_here_message), message());
        assertEquals(ToneGenerator.TONE_SUP_BUSY, lastTone());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(busy.isFinishing());

        // 403 and 503 both show a title, and each pairs with its own congestion tone.
        CallDisconnectActivity forbidden = open(403);
        assertEquals(forbidden.getString(R.string.sip_disconnect_forbidden), title());
        assertEquals(ToneGenerator.TONE_SUP_CONGESTION, lastTone());
        CallDisconnectActivity unavailable = open(503);
        assertEquals(unavailable.getString(R.string.sip_disconnect_subscriber_unreachable), title());
        assertEquals(ToneGenerator.TONE_SUP_CONGESTION_ABBREV, lastTone());

        // 408, 402 and 604 all lead to the same offer to call from the device phone. Each plays
        // exactly one prompt and closes on the positive button.
        for (int code : new int[] { 408, 402, 604 }) {
            int before = prompts.get();
            CallDisconnectActivity device = open(code);
            assertEquals(device.getString(R.string.sip_disconnect_call_using_device_phone), message());
            assertEquals(before + 1, prompts.get());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle();
            assertTrue(device.isFinishing());
        }

        // 200 with no stored push, and an unknown code such as 999, show nothing and finish at
        // once.
        assertTrue(open(200).isFinishing());
        assertTrue(open(999).isFinishing());
    }

    @Test
    public void withoutAConnectionItTellsWhy() {
        // Android serves a System read of this key, which moved to Global, from Global; Robolectric does not
        Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Settings.System.putInt(Host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        open(CallDisconnectActivity.DISCONNECT_CODE_INVALID_CONNECTION);
        assertEquals(Host.app().getString(R.string.sip_disconnect_no_network_message), message());
        // Both tables are reset so that the next two cases see airplane mode off.
        Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        Settings.System.putInt(Host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

        // With type -1 the screen reports that there is no data connection. With Wi-Fi back, the
        // same code is put down to a slow connection.
        Host.network(-1, 0);
        open(CallDisconnectActivity.DISCONNECT_CODE_INVALID_CONNECTION);
        assertEquals(Host.app().getString(R.string.sip_disconnect_no_data_connection), title());
        Host.network(ConnectivityManager.TYPE_WIFI, 0);
        open(CallDisconnectActivity.DISCONNECT_CODE_INVALID_CONNECTION);
        assertEquals(Host.app().getString(R.string.sip_disconnect_connection_slow), title());
    }
}
