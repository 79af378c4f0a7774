package com.fennevo.phone.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fennevo.phone.R;

/**
 * Base of the app's screens: the brand logo the toolbars show, the app version, calls handed to
 * the device's own phone and a plain error dialog.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Drawable resource of the brand logo; 0 until the branded app sets one.
     */
    private static int logo = 0;

    public static void setLogo(int drawableRes) {
        logo = drawableRes;
    }

    public static int getLogo() {
        return logo;
    }

    /**
     * The versionName of the installed package, or null when it cannot be read.
     */
    @Nullable
    public static String getAppVersionName(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls the number through the device's phone (the mobile operator). The number is put into
     * the tel: URI as given, so callers pass a '#' already encoded as %23. Returns false when
     * CALL_PHONE is not granted or the call cannot be started.
     */
    public static boolean callByGsm(@NonNull Context context, @NonNull String number) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void showAlertDialog(int title, int message) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.accept, null)
                .create()
                .show();
    }
}
