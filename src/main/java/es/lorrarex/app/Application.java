/*
 * Sets up the app's look at startup and, as the call delegate, decides whether a call may start
 * and what happens when one ends. onCreate installs the logo and the font overrides, then
 * registers this object with CallActivity, which from then on calls canMakeCall and
 * onDisconnected. Both callbacks can lead to CallDisconnectActivity through
 * startCallDisconnectActivity, which passes the contact's number and a code as intent extras.
 */
package es.lorrarex.app;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.fennevo.phone.app.BaseActivity;
import com.fennevo.phone.app.CallActivity;
import com.fennevo.phone.sip.Contact;
import com.fennevo.phone.util.Connectivity;

import egle.android.util.TypefaceUtil;

import es.lorrarex.R;

public class Application extends com.fennevo.phone.app.Application implements CallActivity.CallDelegate {

    /**
     * The same forwarding numbers as in CallDisconnectActivity, written here with '#'
     * percent-encoded as %23.
     */
    public static final String PHONE_NUMBER_CALL_FORWARDING_ENABLE = "*21*+34000000000%23";
    public static final String PHONE_NUMBER_CALL_FORWARDING_DISABLE = "%2321%23";

    @Override
    public void onCreate() {
        super.onCreate();
        BaseActivity.setLogo(R.drawable.logo_hus_3);
        // Each style is mapped to a font file by name, with the medium weight for the regular
        // styles and the bold file for DEFAULT_BOLD.
        TypefaceUtil.overrideStyle(this, TypefaceUtil.Style.DEFAULT, "GothamRounded-Medium.otf");
        TypefaceUtil.overrideStyle(this, TypefaceUtil.Style.SERIF, "GothamRounded-Medium.otf");
        TypefaceUtil.overrideStyle(this, TypefaceUtil.Style.SANS_SERIF, "GothamRounded-Medium.otf");
        TypefaceUtil.overrideStyle(this, TypefaceUtil.Style.DEFAULT_BOLD, "GothamRounded-Bold.otf");
        CallActivity.setCallDelegate(this);
    }

    @Override
    public boolean canMakeCall(@NonNull CallActivity callActivity, @NonNull Contact contact) {
        String phoneNumber = contact.getPhoneNumber();
        // On a connection that isn't fast enough, the call is refused and the disconnect screen
        // opens with DISCONNECT_CODE_INVALID_CONNECTION; a contact without a number is refused
        // with no screen at all.
        if (!Connectivity.isFastConnection(this)) {
            if (phoneNumber != null)
                startCallDisconnectActivity(phoneNumber, CallDisconnectActivity.DISCONNECT_CODE_INVALID_CONNECTION);
            return false;
        }
        return phoneNumber != null;
    }

    @Override
    public void onDisconnected(@NonNull CallActivity callActivity, @NonNull Contact contact, int code) {
        // Only codes the disconnect screen reports as handled open it, for example 486 does and
        // 404 does not, so code 0 can arrive there only from canMakeCall.
        if (CallDisconnectActivity.canManageDisconnectCode(callActivity, code)) {
            String phoneNumber = contact.getPhoneNumber();
            if (phoneNumber != null)
                startCallDisconnectActivity(phoneNumber, code);
        }
    }

    private void startCallDisconnectActivity(@NonNull String phoneNumber, int code) {
        Intent intent = new Intent(this, CallDisconnectActivity.class);
        // NEW_TASK is needed because the activity is started from the Application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(CallDisconnectActivity.EXTRA_PHONE_NUMBER, phoneNumber);
        intent.putExtra(CallDisconnectActivity.EXTRA_DISCONNECT_CODE, code);
        startActivity(intent);
    }
}
