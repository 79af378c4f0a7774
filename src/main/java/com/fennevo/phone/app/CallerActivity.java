/*
 * Base for activities that host caller fragments: a call request starts CallActivity with a URI
 * built from the number, and a contact-detail request goes to the subclass's
 * showContactDetail(long).
 */
package com.fennevo.phone.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public abstract class CallerActivity extends BaseActivity implements CallerFragmentDelegate {
    @Override
    public void callPhoneNumber(@NonNull Fragment callerFragment, @NonNull String number) {
        // Without RECORD_AUDIO granted, the permission is requested with code 0 and this call is
        // dropped; the user must tap again after granting it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }

        final Uri uri = CallActivity.newCallUri(this, number);
        Intent intent = new Intent(this, CallActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void showContactDetail(@NonNull Fragment callerFragment, long id) {
        showContactDetail(id);
    }

    public abstract void showContactDetail(long id);
}
