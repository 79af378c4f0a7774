/*
 * Shows what happened after a call ends or is refused: a dialog, a tone or recorded message, and
 * for some failures an offer to call again through the device's own phone app. onCreate reads the
 * number and a disconnect code from the intent and hands the code to handleDisconnect. That method
 * picks one of three outcomes: a timed alert with a tone that closes itself after WAIT_MILLIS, a
 * call dialog with a spoken asset whose Call button runs call(), or, for code 200, a dialog built
 * from a stored pending notification. The dialog, ToneGenerator and MediaPlayer are shared fields;
 * onPause stops the audio and frees the tone generator, and onDestroy frees the player.
 */
package es.lorrarex.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.fennevo.phone.content.MailboxContract;
import com.fennevo.phone.notification.ActionNotification;
import com.fennevo.phone.notification.ActionNotificationService;
import com.fennevo.phone.notification.FutureNotificationService;
import com.fennevo.phone.session.Session;
import com.fennevo.phone.util.Connectivity;

import egle.android.util.Timer;

import es.lorrarex.R;

import java.util.List;

public class CallDisconnectActivity extends AppCompatActivity {
    /**
     * call() matches each resolved call handler's task affinity against these names in this order
     * and uses the first match whose preference write succeeds.
     */
    private static final String[] PHONE_PACKAGES = new String[] {"com.android.phone", "com.android.server.telecom", "com.android.dialer"};
    private static final String PHONE_NUMBER_CALL_FORWARDING_ENABLE = "*21*+34000000000" + '#';
    private static final String PHONE_NUMBER_CALL_FORWARDING_DISABLE = '#' +  "21" + '#';

    /**
     * Holds the number handed to the device dialer; it is written before the call starts and
     * removed again if starting it throws.
     */
    private static final String PREFERENCE_NATIVE_CALL_NUMBER = "es.lorrarex.app.phone.native_call_number";
    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";
    public static final String EXTRA_DISCONNECT_CODE = "disconnectCode";

    /**
     * Only canMakeCall sends this code, since canManageDisconnectCode rejects 0; handleDisconnect
     * then checks airplane mode and data to choose the message.
     */
    public static final int DISCONNECT_CODE_INVALID_CONNECTION = 0;

    /**
     * ToneGenerator volume on its 0 to 100 scale.
     */
    private static final int VOLUME_TONE = 80;
    /**
     * 10 seconds, used both as the tone length and as the delay before the screen closes itself,
     * so the tone and the screen end together.
     */
    private static final int WAIT_MILLIS = 10000;

    /**
     * Tone ids passed straight to ToneGenerator.startTone: 17 for codes 486 and 603, 31 only for
     * 503, and 18 for the other timed cases.
     */
    private static final int TONE_BUSY = 17;
    private static final int TONE_UNREACHABLE = 18;
    private static final int TONE_CONGESTION = 31;

    /**
     * Created lazily in playTone and released and nulled in onPause; both places lock on this
     * activity.
     */
    private ToneGenerator toneGenerator;
    /**
     * One player for the activity's whole life: playLocution loads it, call() and onPause stop it,
     * and onDestroy releases it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    private String phoneNumber;
    /**
     * The current alert or call dialog; each new one dismisses the previous one, and onPause
     * dismisses it once the activity is finishing.
     */
    private AlertDialog alertDialog;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_disconnect);
        Intent intent = getIntent();

        phoneNumber = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
        // A missing or empty number closes the screen without handling the code, so
        // sharedPreferences stays unset on that path.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            finish();
        }
        else {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing code extra defaults to 0, which takes the
            // DISCONNECT_CODE_INVALID_CONNECTION branch.
            handleDisconnect(intent.getIntExtra(EXTRA_DISCONNECT_CODE, 0));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // stop() can throw when the player is in an unexpected state; the failure is ignored so
        // the rest of the cleanup still runs.
        if (mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
            }
            catch (Exception ignored) {
            }
        }

        synchronized (this) {
            if (toneGenerator != null) {
                toneGenerator.stopTone();
                toneGenerator.release();
                toneGenerator = null;
            }
        }

        // The dialog is dismissed only when the activity is really closing, so a pause that
        // doesn't end in finish keeps it on screen.
        if (isFinishing()) {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopped in onPause; the player itself is freed with the screen.
        mediaPlayer.release();
    }

    /**
     * Stops any spoken message, then looks for an installed activity that handles a tel:
     * ACTION_CALL intent and whose task affinity matches one of PHONE_PACKAGES. For example, if
     * two handlers resolve and only the second has affinity "com.android.dialer", the first is
     * skipped and the intent is pinned to that package. The number is committed to preferences
     * before the call starts, and the call starts only if that commit returns true. The screen
     * finishes in every case, whether a call started or not.
     */
    private void call() {
        if (mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
            }
            catch (Exception ignored) {
            }
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
        if (activities.size() > 0) {
            boolean success = false;
            for (ResolveInfo info: activities) {
                for (int i = 0; i < PHONE_PACKAGES.length; i++) {
                    if (PHONE_PACKAGES[i].equals(info.activityInfo.taskAffinity)) {
                        try {
                            intent.setPackage(PHONE_PACKAGES[i]);
                            editor.putString(PREFERENCE_NATIVE_CALL_NUMBER, phoneNumber);
                            // If commit fails, the loop goes on to the next package name instead
                            // of starting the call.
                            if (editor.commit()) {
                                startActivity(intent);
                                success = true;
                                break;
                            }
                        }
                        catch (Exception ignored) {
                            // When starting the call throws, the stored number is removed so no
                            // number is left recorded for a call that never started.
                            editor.remove(PREFERENCE_NATIVE_CALL_NUMBER);
                            editor.commit();
                        }
                    }

                    // The success flag carries the break out of both loops once a call has
                    // started.
                    if (success) {
                        break;
                    }
                }

                if (success) {
                    break;
                }
            }
        }

        finish();
    }

    /**
     * The recognized codes fall into three groups: timed alerts with a tone (403, 480, 483, 484,
     * 488, 501–504 unreachable or forbidden, 486 and 603 busy), call dialogs with a spoken asset
     * (402, 408, 604 and the connection cases of 0), and 200 for a pending notification. Any other
     * code closes the screen at once.
     */
    private void handleDisconnect(int code) {
        switch (code) {
            case 200:
                // The stored notification is taken out here; if there is none, there is nothing to
                // show and the screen closes.
                ActionNotification notification = FutureNotificationService.extractStoredFutureAction(this);
                if (notification == null) {
                    finish();
                }
                else {
                    showActionNotificationDialog(notification);
                }
                break;
            case 503:
                showAlertDialog(getString(R.string.sip_disconnect_subscriber_unreachable), null);
                playTone(TONE_CONGESTION, WAIT_MILLIS);
                finishInMillis(WAIT_MILLIS);
                break;
            case 483:
                showAlertDialog(getString(R.string.sip_disconnect_subscriber_unreachable), null);
                playTone(TONE_UNREACHABLE, WAIT_MILLIS);
                finishInMillis(WAIT_MILLIS);
                break;
            case 480:
                showAlertDialog(getString(R.string.sip_disconnect_subscriber_unreachable), null);
                playTone(TONE_UNREACHABLE, WAIT_MILLIS);
                finishInMillis(WAIT_MILLIS);
                break;
            case 502:
                showAlertDialog(getString(R.string.sip_disconnect_subscriber_unreachable), null);
                playTone(TONE_UNREACHABLE, WAIT_MILLIS);
                finishInMillis(WAIT_MILLIS);
                break;
            case 501:
                showAlertDialog(getString(R.string.sip_disconnect_subscriber_unreachable), null);
                playTone(TONE_UNREACHABLE, WAIT_MILLIS);
                finishInMillis(WAIT_MILLIS);
                break;
            case 504:
                showAlertDialog(getString(R.string.sip_disconnect_subscriber_unreachable), null);
                playTone(TONE_UNREACHABLE, WAIT_MILLIS);
                finishInMillis(WAIT_MILLIS);
                break;
            case 403:
                showAlertDialog(getString(R.string.sip_disconnect_forbidden), null);
                playTone(TONE_UNREACHABLE, WAIT_MILLIS);
                finishInMillis(WAIT_MILLIS);
                break;
            case 484:
                showAlertDialog(getString(R.string.sip_disconnect_subscriber_unreachable), null);
                playTone(TONE_UNREACHABLE, WAIT_MILLIS);
                finishInMillis(WAIT_MILLIS);
                break;
            case 486:
                showAlertDialog(R.string.sip_disconnect_busy_here, R.string.sip_disconnect_busy_here_message);
                playTone(TONE_BUSY, WAIT_MILLIS);
                finishInMillis(WAIT_MILLIS);
                break;
            case 603:
                showAlertDialog(R.string.sip_disconnect_busy_here, R.string.sip_disconnect_busy_here_message);
                playTone(TONE_BUSY, WAIT_MILLIS);
                finishInMillis(WAIT_MILLIS);
                break;
            case 488:
                showAlertDialog(getString(R.string.sip_disconnect_subscriber_unreachable), null);
                playTone(TONE_UNREACHABLE, WAIT_MILLIS);
                finishInMillis(WAIT_MILLIS);
                break;
            case 604:
                showCallDialog(R.string.sip_disconnect_does_not_exist_anywhere, R.string.sip_disconnect_call_using_device_phone);
                // The false argument keeps the message from placing a call by itself when it ends;
                // the user must press Call.
                playLocution("sip_disconnect_does_not_exist_anywhere.wav", false);
                break;
            case 408:
                showCallDialog(R.string.sip_disconnect_request_timeout, R.string.sip_disconnect_call_using_device_phone);
                playLocution("sip_disconnect_request_timeout.wav", false);
                break;
            case 402:
                showCallDialog(R.string.sip_disconnect_payment_required, R.string.sip_disconnect_call_using_device_phone);
                playLocution("sip_disconnect_payment_required.wav", false);
                break;
            case DISCONNECT_CODE_INVALID_CONNECTION:
                boolean isAirplaneModeOn = false;
                // The airplane-mode setting key is taken from Settings.Global on API 17 and later
                // and from Settings.System before that; a missing value reads as 0, meaning off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    isAirplaneModeOn = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                } else {
                    isAirplaneModeOn = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
                }
                if (isAirplaneModeOn) {
                    // In airplane mode the plain alert is shown, which has no Call button.
                    showAlertDialog(R.string.sip_disconnect_no_network, R.string.sip_disconnect_no_network_message);
                    playLocution("sip_disconnect_no_network_message.wav", false);
                }
                else {
                    // With airplane mode off, having no data connection at all and having a slow
                    // one get different messages, but both offer the device phone.
                    if (!Connectivity.hasDataConnection(this)) {
                        showCallDialog(R.string.sip_disconnect_no_data_connection, R.string.sip_disconnect_call_using_device_phone);
                        playLocution("sip_disconnect_no_data_connection.wav", false);
                    }
                    else {
                        showCallDialog(R.string.sip_disconnect_connection_slow, R.string.sip_disconnect_call_using_device_phone);
                        playLocution("sip_disconnect_connection_slow.wav", false);
                    }
                }
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Closes the screen after the delay unless it is already finishing, for example because the
     * user pressed Accept before the timer ran out.
     */
    private void finishInMillis(long millis) {
        Timer timer = new Timer(new Timer.OnTimeoutListener() {
            @Override
            public void onTimeout(Timer timer) {
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        timer.setSingleShot(true);
        timer.start(millis);
    }

    @Nullable
    private Uri inserActionNotification(@NonNull ActionNotification notification) {
        ContentValues values = ActionNotificationService.getContentValues(notification);
        values.put(MailboxContract.Notifications.READED, 1);
        Uri uri = null;
        try {
            uri = getApplicationContext().getContentResolver().insert(MailboxContract.Notifications.getUri(this), values);
        }
        catch (Exception ignored) {
        }
        return uri;
    }

    private void playLocution(@NonNull String assetFilename, boolean nextActionCall) {
        // try-with-resources closes the asset descriptor after prepare(), once the player has been
        // given the data source.
        try (AssetFileDescriptor afd = getAssets().openFd(assetFilename)) {

            if (nextActionCall) {
                // Only when nextActionCall is true does the end of the message start call(); every
                // caller in handleDisconnect passes false.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (!isFinishing()) {
                            call();
                        }
                    }
                });
            }

            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The message plays on the voice-call stream, like the tones. A missing asset or any
            // player error skips playback silently, and each handleDisconnect path loads the
            // player at most once.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mediaPlayer.prepare();
            mediaPlayer.start();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Creates the generator on first use at VOLUME_TONE; if the constructor throws, no tone plays
     * and the dialog and timer still go ahead.
     */
    private void playTone(int tone, int durationMillis) {
        synchronized (this) {
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, VOLUME_TONE);
                }
                catch (RuntimeException ignored) {
                    toneGenerator = null;
                }
            }

            if (toneGenerator != null) {
                // The tone stops on its own after durationMillis, or earlier if onPause releases
                // the generator.
                toneGenerator.startTone(tone, durationMillis);
            }
        }
    }

    /**
     * Shows a dialog that can't be cancelled and whose only button, Accept, closes the screen;
     * title or message may be null. Nothing is shown once the activity is finishing.
     */
    public void showAlertDialog(@Nullable String title, @Nullable String message) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Fennevo_Phone_Dialog_NoDim);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!isFinishing()) {
                    finish();
                }
            }
        });

        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = null;
        }

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Resolves both string resources and forwards them to the String overload.
     */
    public void showAlertDialog(int titleRes, int messageRes) {
        String title = getString(titleRes);
        String message = getString(messageRes);
        showAlertDialog(title, message);
    }

    /**
     * Shows a dialog that can't be cancelled, with Cancel, which closes the screen, and Call,
     * which runs call(); call() finishes the screen itself.
     */
    private void showCallDialog(String title, String message) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Fennevo_Phone_Dialog_NoDim);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                call();
            }
        });

        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = null;
        }

        alertDialog = builder.create();
        alertDialog.show();
    }

    private void showActionNotificationDialog(@NonNull final ActionNotification notification) {
        Uri uri = inserActionNotification(notification);
        // The notification is put in the mailbox first. If that fails, or the row id in the
        // returned URI isn't a number, no dialog is shown and the screen closes.
        if (uri == null) {
            finish();
            return;
        }

        // -1 marks a failed parse; for a returned URI ending in "/42", the id is 42 and the dialog
        // is shown.
        long actionNotificationId = -1;
        try {
            actionNotificationId = Long.valueOf(uri.getLastPathSegment());
        }
        catch (Exception ignored) {
        }

        if (actionNotificationId != -1) {
            if (isFinishing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(notification.getTitle());
            builder.setMessage(notification.getBody());

            // Close always finishes the screen; at most one positive button is added below,
            // depending on cmd0.
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });

            String cmd0 = notification.getCmd0();
            if (cmd0 != null) {
                Uri uri0 = Uri.parse(cmd0);
                // The command counts only when its scheme equals the app's phone_uri_scheme
                // string; the host then picks the action, and any other scheme or host leaves only
                // Close.
                if (uri0 != null && getString(R.string.phone_uri_scheme).equals(uri0.getScheme())) {
                    String authority = uri0.getHost();
                    if (NotificationActivity.CMD_SHARE.equals(authority)) {
                        builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                // The app name is used as the subject and the store URL as the
                                // text.
                                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.phone_app_name));
                                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.phone_app_google_play_url));
                                try {
                                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                                }
                                catch (Exception ignored) {
                                }
                                finish();
                            }
                        });
                    } else if (NotificationActivity.CMD_RATING.equals(authority)) {
                        builder.setPositiveButton(R.string.rate_it, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.phone_app_google_play_url))));
                                }
                                catch (Exception ignored) {
                                }
                                finish();
                            }
                        });
                    } else if (NotificationActivity.CMD_TO.equals(authority) && NotificationActivity.CMD_TO_ACCOUNT.equals(uri0.getLastPathSegment())) {
                        builder.setPositiveButton(R.string.go_to_my_account, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The account page is opened only when the session has a token;
                                // without one, the button just closes this screen.
                                if (Session.from(CallDisconnectActivity.this).getToken() != null) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallDisconnectActivity.this).edit();
                                    // The account page index is saved under
                                    // DialerActivity.PREFERENCE_LAST_PAGE before DialerActivity is
                                    // started with CLEAR_TOP.
                                    editor.putInt(DialerActivity.PREFERENCE_LAST_PAGE, DialerActivity.PAGE_INDEX_MY_ACCOUNT);
                                    editor.commit();
                                    Intent intent = new Intent(CallDisconnectActivity.this, DialerActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    try {
                                        startActivity(intent);
                                    } catch (Exception ignored) {
                                    }
                                }
                                finish();
                            }
                        });
                    }
                    else if (NotificationActivity.CMD_SHARE_NOTIFICATION.equals(authority)) {
                        builder.setPositiveButton(R.string.share_notification, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_SUBJECT, notification.getTitle());
                                // The shared text is the title, a blank line, then the body.
                                intent.putExtra(Intent.EXTRA_TEXT, notification.getTitle() + "\n\n" + notification.getBody());
                                try {
                                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                                } catch (Exception ignored) {
                                }
                                finish();
                            }
                        });
                    }
                }
            }

            builder.create().show();
        }
        else {
            finish();
        }
    }

    private void showCallDialog(int titleRes, int messageRes) {
        String title = getString(titleRes);
        String message = getString(messageRes);
        showCallDialog(title, message);
    }

    /**
     * Returns true for exactly the 15 codes that handleDisconnect treats specially other than 0,
     * so Application opens this screen only for those codes after a call; 0 and every other code
     * return false.
     */
    public static boolean canManageDisconnectCode(@NonNull Context context, int code) {
        switch (code) {
            case 200:
            case 503:
            case 483:
            case 480:
            case 502:
            case 501:
            case 504:
            case 403:
            case 484:
            case 486:
            case 603:
            case 488:
            case 604:
            case 408:
            case 402:
                return true;
            default:
                return false;
        }
    }
}
