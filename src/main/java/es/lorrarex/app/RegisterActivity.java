/*
 * Registers a phone number and turns the validation code it receives into a saved session. The
 * register button checks and normalizes the number, then startValidation shows the progress view,
 * registers this activity with ValidationCodeReceiver, starts the SMS retriever and asks
 * ValidateClient to send a code. A code reaching onValidationCode, or typed into the manual dialog
 * that onValidationError opens, goes to startProvision. startProvision exchanges the code for a
 * token through TokenClient, fetches the provisioning through ProvisioningClient and saves both in
 * the Session before opening the dialer. The manualValidation flag survives recreation through the
 * saved state and makes onResume reopen the manual dialog, while each failure branch in
 * startValidation and startProvision puts the form back in place of the progress view.
 */
package es.lorrarex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.fennevo.phone.api.mapp.ProvisioningClient;
import com.fennevo.phone.api.mapp.TokenClient;
import com.fennevo.phone.api.mapp.ValidateClient;
import com.fennevo.phone.app.BaseActivity;
import com.fennevo.phone.content.contacts.ContactsDAO;
import com.fennevo.phone.session.Provisioning;
import com.fennevo.phone.session.Session;
import com.fennevo.phone.sip.SipManager;

import egle.android.util.ResultAsyncTask;

import es.lorrarex.R;
import es.lorrarex.receiver.ValidationCodeReceiver;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends BaseActivity implements ValidationCodeReceiver.Observer {

    /**
     * Key under which manualValidation is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String PARAM_MANUAL_VALIDATION = "manualValidation";

    /**
     * Tag for the wake lock created in onCreate, which is held only between onResume and onPause.
     */
    private static final String WAKELOCK_CPU = "es.lorrarex.app:ProvisioningActivity.CPU";

    private EditText phoneNumberEditText;

    private CheckBox tosCheckBox;

    private Button registerButton;

    private View formView;

    private View progressView;

    /**
     * Acquired in onResume and released in onPause, both guarded by isHeld, so a repeated call
     * neither acquires twice nor releases a lock that is not held.
     */
    private PowerManager.WakeLock cpuWakeLock;

    private PowerManager powerManager;

    /**
     * The manual dialog currently on screen, or null. While it is non-null,
     * showManualValidationDialog refuses to open a second one. onPause and both dialog buttons set
     * it back to null.
     */
    private AlertDialog manualValidationAlertDialog;

    /**
     * True while the manual dialog is meant to be showing. Either dialog button clears it, but
     * onPause does not, so a dialog dismissed by a pause comes back in onResume.
     */
    private boolean manualValidation;

    /**
     * Receiver callback carrying the code. The activity unregisters before acting on it and skips
     * provisioning when it is finishing or destroyed.
     */
    @Override
    public void onValidationCode(@NonNull String code) {
        // Stop the SMS retriever
        stopValidationCodeSMSRetriever();

        if (!isFinishing() && !isDestroyed()) {
            // Start provisioning
            startProvision(code);
        }
    }

    /**
     * Error callback from the receiver, also called by the retriever's failure listener with
     * INTERNAL_ERROR. The errorCode is ignored, and every error falls back to entering the code by
     * hand.
     */
    @Override
    public void onValidationError(int errorCode) {
        // Stop the SMS retriever
        stopValidationCodeSMSRetriever();

        if (!isFinishing() && !isDestroyed()) {
            // Brings the form back from the progress state so it sits behind the manual dialog.
            formView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);

            // Show manual validation dialog
            showManualValidationDialog();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is created once here and is only acquired and released in onResume and onPause.
        cpuWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKELOCK_CPU);

        formView = findViewById(R.id.form);
        phoneNumberEditText = findViewById(R.id.phone);
        tosCheckBox = findViewById(R.id.tos_check);
        registerButton = findViewById(R.id.register);
        progressView = findViewById(R.id.progress);

        // The terms link logs a screen view and then opens TosActivity.
        findViewById(R.id.tos).setOnClickListener(

                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Application.sendGoogleAnalyticsScreenView("/app/tos");

                        Intent intent = new Intent(RegisterActivity.this, TosActivity.class);

                        startActivity(intent);
                    }
                }
        );

        // The privacy link logs a screen view and then opens PrivacyPolicyActivity.
        findViewById(R.id.privacy).setOnClickListener(

                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Application.sendGoogleAnalyticsScreenView("/app/privacy");

                        Intent intent = new Intent(RegisterActivity.this, PrivacyPolicyActivity.class);

                        startActivity(intent);
                    }
                }
        );

        registerButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Hide keyboard
                        View view = getCurrentFocus();

                        // Hiding the keyboard is best effort. Any exception from the input method
                        // service is swallowed so validation still goes ahead.
                        if (view != null) {

                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            } catch (Exception e) {
                            }
                        }

                        // Get the phone number
                        String number = phoneNumberEditText.getText().toString();

                        // Check the phone number
                        if (number == null || number.length() == 0) {

                            Toast.makeText(RegisterActivity.this, R.string.insert_your_phone_number, Toast.LENGTH_LONG).show();

                            return;
                        }

                        // Convert to E164
                        number = ContactsDAO.normalizeNumber(number, "ES");

                        // The number is normalized with "ES" as the default region. A null result
                        // is rejected together with any number libphonenumber does not consider
                        // possible for Spain.
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                        if (number == null || !phoneUtil.isPossibleNumber(number, "ES")) {

                            Toast.makeText(RegisterActivity.this, R.string.invalid_phone_number, Toast.LENGTH_LONG).show();

                            return;
                        }

                        // Check the tos
                        if (!tosCheckBox.isChecked()) {

                            Toast.makeText(RegisterActivity.this, R.string.you_accept_tos, Toast.LENGTH_LONG).show();

                            return;
                        }

                        // The analytics event fires only after the number is non-empty and
                        // possible and the terms box is ticked, in that order, so number errors
                        // are reported before the terms error.
                        Application.sendGoogleAnalyticsEvent("register", "click", null, null);

                        // Perform validation
                        startValidation(number);
                    }
                }
        );

        // Restores the flag so that onResume can reopen a manual dialog that was open before the
        // activity was recreated.
        if (savedInstanceState != null) {
            manualValidation = savedInstanceState.getBoolean(PARAM_MANUAL_VALIDATION);
        }

        //Request permissions
        List<String> permissions = new ArrayList<>();
        // Only permissions not yet granted are collected. An empty list skips the request, and the
        // request code is 0.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CALL_PHONE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CONTACTS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_CONTACTS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        // The remaining permissions are requested in a single system prompt.
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 0);
        }
    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including a return from the terms or privacy screens.
        Application.sendGoogleAnalyticsScreenView("/app/register");
    }

    /**
     * Called when the activity has become visible.
     */
    @Override
    protected void onResume() {
        // After acquiring the wake lock, this reopens the manual dialog whenever manualValidation
        // is still set, because onPause dismisses the dialog without clearing the flag.
        super.onResume();

        // Activate cpu wake lock
        if (cpuWakeLock != null && !cpuWakeLock.isHeld()) {
            cpuWakeLock.acquire();
        }

        // Show the manual validation dialog
        if (manualValidation) {

            // Show manual validation dialog
            showManualValidationDialog();
        }
    }

    /**
     * Called when the activity is no longer in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Disable cpu wake lock
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            // Released on pause so the lock is held only while this screen is in the foreground.
            cpuWakeLock.release();
        }

        // Finish manual validation dialog
        if (manualValidationAlertDialog != null) {
            // The dialog is dismissed and forgotten, but manualValidation stays true so that
            // onResume shows a fresh one.
            manualValidationAlertDialog.dismiss();
            manualValidationAlertDialog = null;
        }
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen stops listening for the code and restores the form. A ValidateClient
        // result that arrives later only checks isFinishing, so it can still show its error.
        stopValidationCodeSMSRetriever();

        formView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the dialog flag is saved; the typed code and the progress state are not.
        outState.putBoolean(PARAM_MANUAL_VALIDATION, manualValidation);
    }

    /**
     * Requests a validation code for the given phone number.
     *
     * @param number
     */
    private void startValidation(@NonNull String number) {
        // The retriever is started before the code is requested so that a quickly delivered SMS
        // still finds a listener.
        formView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        startValidationCodeSMSRetriever();

        ValidateClient.execute(
                this,
                number,
                new ResultAsyncTask.OnResultListener<Integer>() {

                    @Override
                    public void onResult(ResultAsyncTask<Integer> task, Integer code) {

                        // A finishing activity ignores the result.
                        if (isFinishing()) {
                            return;
                        }

                        // Only status 200 counts as success. Null or any other status stops
                        // listening and restores the form. On success nothing happens here, and
                        // the flow continues when the receiver calls onValidationCode or
                        // onValidationError.
                        if (code == null || code != 200) {
                            stopValidationCodeSMSRetriever();

                            showAlertDialog(R.string.error, R.string.provisioning_error);

                            formView.setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.GONE);
                        }
                    }
                }
        );
    }

    /**
     * Exchanges the validation code for a token and loads the provisioning.
     *
     * @param code
     */
    private void startProvision(@NonNull String code) {
        // Shared by the SMS path and the manual dialog's register button. Both nested callbacks
        // below restore the form on every rejection.
        formView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        // One Session object is captured by both callbacks, so the token and provisioning are set
        // on the same instance that is later saved.
        final Session session = Session.from(this);

        TokenClient.execute(
                this,
                code,
                new ResultAsyncTask.OnResultListener<String>() {

                    @Override
                    public void onResult(ResultAsyncTask<String> task, final String token) {
                        // Status checks come before the token check, so a 403 or 404 wins even
                        // when a token came back. A 403 resets the session. A 404 shows the
                        // invalid-code message and leaves the session untouched.
                        if (((TokenClient) task).getResponseCode() == 403) {
                            session.reset(RegisterActivity.this);

                            Toast.makeText(RegisterActivity.this, R.string.provisioning_error, Toast.LENGTH_LONG).show();

                            formView.setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.GONE);

                            return;
                        } else if (((TokenClient) task).getResponseCode() == 404) {
                            Toast.makeText(RegisterActivity.this, R.string.validation_code_invalid, Toast.LENGTH_LONG).show();

                            formView.setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.GONE);

                            return;
                        }

                        // Any other status without a token is reported as a generic provisioning
                        // error.
                        if (token == null) {
                            Toast.makeText(RegisterActivity.this, R.string.provisioning_error, Toast.LENGTH_LONG).show();

                            formView.setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.GONE);

                            return;
                        }

                        // The token is passed straight to ProvisioningClient and is stored in the
                        // session only after the provisioning passes its checks.
                        ProvisioningClient.execute(
                                RegisterActivity.this,
                                token,
                                new ResultAsyncTask.OnResultListener<Provisioning>() {

                                    @Override
                                    public void onResult(ResultAsyncTask<Provisioning> task, Provisioning provisioning) {

                                        // A 403 here also resets the session before the error is
                                        // shown.
                                        if (((ProvisioningClient) task).getResponseCode() == 403) {
                                            session.reset(RegisterActivity.this);

                                            Toast.makeText(RegisterActivity.this, R.string.provisioning_error, Toast.LENGTH_LONG).show();

                                            formView.setVisibility(View.VISIBLE);
                                            progressView.setVisibility(View.GONE);

                                            return;
                                        }

                                        // A missing provisioning, or one that fails isValid, is
                                        // rejected before anything is stored.
                                        if (provisioning == null || !provisioning.isValid()) {
                                            Toast.makeText(RegisterActivity.this, R.string.provisioning_error, Toast.LENGTH_LONG).show();

                                            formView.setVisibility(View.VISIBLE);
                                            progressView.setVisibility(View.GONE);

                                            return;
                                        }

                                        // Save the token
                                        session.setToken(token);

                                        // Save the provisioning
                                        session.setProvisioning(provisioning);

                                        // Saving happens before the isFinishing check, so a valid
                                        // provisioning is persisted even if the activity is
                                        // closing.
                                        boolean sessionSaved = session.save(RegisterActivity.this);

                                        // Validate the activity
                                        if (isFinishing()) {
                                            return;
                                        }

                                        // Only a successfully saved session opens the dialer. A
                                        // failed save keeps the user on the form with an error.
                                        if (sessionSaved) {

                                            // Reloading SIP provisioning is best effort. Any
                                            // exception is swallowed so the dialer still opens.
                                            try {
                                                // Reload provisioning
                                                SipManager.getInstance(RegisterActivity.this).reloadProvisioning(RegisterActivity.this);
                                            } catch (Exception e) {
                                            }

                                            // Start the main activity
                                            Launcher.startDialerActivity(RegisterActivity.this, true);

                                            // Finishing removes the registration screen from the
                                            // back stack.
                                            finish();
                                        } else {
                                            Toast.makeText(RegisterActivity.this, R.string.provisioning_error, Toast.LENGTH_LONG).show();

                                            formView.setVisibility(View.VISIBLE);
                                            progressView.setVisibility(View.GONE);
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Shows a dialog to enter the validation code by hand.
     */
    private void showManualValidationDialog() {
        // Nothing is shown while the activity is finishing or while a dialog is already tracked.
        if (isFinishing() || manualValidationAlertDialog != null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);

        builder.setTitle(R.string.manual_validation);

        // Inflate the view
        View view = LayoutInflater.from(RegisterActivity.this).inflate(R.layout.dialog_manual_validation, null);
        final EditText validationEditText = view.findViewById(R.id.validation);

        // Set the view
        builder.setView(view);

        // Closing clears the flag so onResume will not reopen the dialog.
        builder.setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        manualValidation = false;
                        manualValidationAlertDialog = null;
                    }
                }
        );

        builder.setPositiveButton(R.string.register,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both fields are cleared before the code is read, so an empty entry shows
                        // the invalid-code toast without reopening the dialog.
                        manualValidation = false;
                        manualValidationAlertDialog = null;

                        String code = validationEditText.getText().toString();

                        // The code is trimmed, so " 1234 " becomes "1234". Whitespace-only input
                        // ends up empty and falls through to the invalid-code toast.
                        if (code != null) {
                            code = code.trim();

                            if (!TextUtils.isEmpty(code)) {
                                startProvision(code);

                                return;
                            }
                        }

                        Toast.makeText(RegisterActivity.this, R.string.validation_code_invalid, Toast.LENGTH_LONG).show();
                    }
                }
        );

        // The flag is set before showing the dialog so a later pause and resume can bring it back.
        manualValidation = true;

        manualValidationAlertDialog = builder.create();
        manualValidationAlertDialog.show();
    }

    /**
     * Starts listening for the validation code SMS.
     */
    private void startValidationCodeSMSRetriever() {
        // Add the observer
        ValidationCodeReceiver.addObserver(this);

        // Get an instance to the SMS retrieved client
        SmsRetrieverClient client = SmsRetriever.getClient(RegisterActivity.this);

        // Start the SMS retriever, which waits for the SMS
        client.startSmsRetriever().addOnFailureListener(

                new OnFailureListener() {

                    // Only a failure to start the retriever lands here. It is turned into
                    // onValidationError, which opens the manual dialog, unless the activity is
                    // going away.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Check the status of the activity
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        // Stop the SMS retriever
                        stopValidationCodeSMSRetriever();

                        // Send an error
                        onValidationError(CommonStatusCodes.INTERNAL_ERROR);
                    }
                }
        );
    }

    /**
     * Stops listening for the validation code SMS.
     */
    private void stopValidationCodeSMSRetriever() {
        // Remove the observer
        ValidationCodeReceiver.removeObserver(this);
    }
}
