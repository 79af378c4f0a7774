/*
 * Extends the base notification screen with one extra command. A URI with the app scheme, host
 * "to" and last path segment "account" turns the button into a link to the account tab. Commands
 * the base class handles take precedence, and empty or unmatched commands return false. A click
 * stores PAGE_INDEX_MY_ACCOUNT as the last page, which DialerActivity applies in onCreate or
 * onResume, then opens DialerActivity with clear-top.
 */
package es.lorrarex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.fennevo.phone.session.Session;

import es.lorrarex.R;

public class NotificationActivity extends com.fennevo.phone.app.NotificationActivity {

    public static final String CMD_TO = "to";
    public static final String CMD_TO_ACCOUNT = "account";

    @Override protected boolean setupCmdButton(@NonNull Button button, String cmd) {
        if (super.setupCmdButton(button, cmd)) {
            return true;
        }

        if (TextUtils.isEmpty(cmd)) {
            return false;
        }

        Uri uri = Uri.parse(cmd);
        // Only the last path segment is checked, so the scheme with host "to" and path
        // "/x/account" also matches, while "/accounts" does not.
        if (uri != null && getString(R.string.phone_uri_scheme).equals(uri.getScheme()) && CMD_TO.equals(uri.getHost()) && CMD_TO_ACCOUNT.equals(uri.getLastPathSegment())) {
            button.setText(R.string.go_to_my_account);
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Session session = Session.from(NotificationActivity.this);
                    String token = session.getToken();
                    // Without a token nothing is stored or started, and the activity just
                    // finishes.
                    if (token != null) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(NotificationActivity.this);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt(DialerActivity.PREFERENCE_LAST_PAGE, DialerActivity.PAGE_INDEX_MY_ACCOUNT);
                        editor.commit();
                        Intent intent =  new Intent(NotificationActivity.this, DialerActivity.class);
                        // Clear-top brings an existing DialerActivity forward and closes
                        // activities above it; this screen finishes in every case after the click.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            startActivity(intent);
                        }
                        catch(Exception ex) {
                            // Do nothing
                        }
                    }
                    finish();
                }
            });
            button.setVisibility(View.VISIBLE);
            return true;
        }

        return false;
    }
}
