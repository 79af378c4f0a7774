package es.lorrarex.app;

import android.net.Uri;
import android.os.Bundle;

import com.fennevo.phone.app.WebActivity;

import es.lorrarex.R;

/**
 * The privacy policy bundled with the app, shown in a WebActivity.
 */
public class PrivacyPolicyActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().setData(Uri.parse("file:///android_asset/privacy.html"));
        getIntent().putExtra(EXTRA_TITLE, getString(R.string.privacy_policy));
        super.onCreate(savedInstanceState);
    }
}
