/*
 * Starts screens with a view intent on a URI built from the app's scheme string and a host string
 * resource, either the dialer host or the register host. When clearTop is true,
 * FLAG_ACTIVITY_CLEAR_TOP is set. A failed start, such as no matching activity, is silently
 * ignored.
 */
package es.lorrarex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import es.lorrarex.R;

public final class Launcher {

    public static void startDialerActivity(@NonNull Context context, boolean clearTop) {
        startActivity(context, clearTop, R.string.phone_uri_host_dialer);
    }

    public static void startRegisterActivity(@NonNull Context context, boolean clearTop) {
        startActivity(context, clearTop, R.string.app_uri_host_register);
    }

    private static void startActivity(@NonNull Context context, boolean clearTop, int hostId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getString(R.string.phone_uri_scheme));
        builder.authority(context.getString(hostId));

        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        if (clearTop) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        try {
            context.startActivity(intent);
        }
        catch (Exception ex) {
            // Do nothing
        }
    }
}
