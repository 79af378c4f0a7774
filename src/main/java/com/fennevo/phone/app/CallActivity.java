/*
 * Runs the in-call screen for a single SIP call: it either starts an outgoing call from the launch
 * URI or attaches to the call SipManager already holds, and then redraws itself from each
 * CallState the manager delivers to onCallState. The activity is a call and registration listener
 * only between onResume and onPause, so it acts on no state change while paused. An incoming call
 * carries an IncomingCallContext as its contact's user data, and until that context is marked
 * established the screen shows accept and reject. Speaker, mute and Bluetooth SCO are switched
 * directly through AudioManager, with button alpha 255 marking the active state and 128 the
 * inactive one. When the call ends, finishCallActivity restores normal audio, posts RTP statistics
 * and schedules a data usage toast.
 */
package com.fennevo.phone.app;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fennevo.phone.R;
import com.fennevo.phone.api.mapp.RtpStatisticsClient;
import com.fennevo.phone.content.CallLog;
import com.fennevo.phone.content.CallLogContract;
import com.fennevo.phone.content.IncomingCallContext;
import com.fennevo.phone.content.contacts.ContactsDAO;
import com.fennevo.phone.content.contacts.PhoneLookup;
import com.fennevo.phone.content.contacts.FennevoPhone;
import com.fennevo.phone.notification.Notifications;
import com.fennevo.phone.session.Provisioning;
import com.fennevo.phone.session.Session;
import com.fennevo.phone.sip.CallState;
import com.fennevo.phone.sip.Contact;
import com.fennevo.phone.sip.RegistrationState;
import com.fennevo.phone.sip.Request;
import com.fennevo.phone.sip.SipManager;
import com.fennevo.phone.util.Connectivity;

import egle.android.util.ResultAsyncTask;
import egle.android.util.Timer;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * The activity is the SipManager's registration and call listener while resumed, and it receives
 * digit presses from the CallDialpadFragment it opens.
 */
@SuppressWarnings("WeakerAccess")
public class CallActivity extends BaseActivity
	implements SipManager.RegistrationListener, SipManager.CallListener, CallDialpadFragment.DialpadKeyPressedListener {
	
	/**
	 * Optional hook, held statically so it serves every instance, that can veto outgoing calls and
	 * hears of every disconnect this class reports.
	 */
	public interface CallDelegate {
		
		/**
		 * Returning false makes makeCall log a zero-length outgoing call and return false, and
		 * onCreate then finishes the activity.
		 */
		boolean canMakeCall(@NonNull CallActivity activity, @NonNull Contact contact);
		
		/**
		 * statusCode is the last SIP status of a DISCONNECTED state, or the value of
		 * PJSIP_SC_REQUEST_TIMEOUT when sipManager.makeCall throws.
		 */
		void onDisconnected(@NonNull CallActivity activity, @NonNull Contact contact, int statusCode);
	}
	
	/**
	 * One object serves as the headset profile proxy listener requested in onCreate and as the
	 * broadcast receiver registered between onResume and onPause, and it keeps the Bluetooth
	 * button's enabled state, alpha and icon in step with the headset.
	 */
	private class BluetoothHeadsetListener extends BroadcastReceiver implements BluetoothProfile.ServiceListener {
		
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			// A proxy arriving after the activity started finishing is closed at once, as
			// onDestroy would.
			if (profile == BluetoothProfile.HEADSET && isFinishing()) {
				bluetoothAdapter.closeProfileProxy(profile, proxy);
			}
			else if (profile == BluetoothProfile.HEADSET) {
				// The proxy is kept so toggleBluetooth can act on it and onDestroy can close it.
				bluetoothHeadset = (BluetoothHeadset) proxy;
				// The button is enabled only if a headset is already connected when the proxy
				// arrives; otherwise it is dimmed and shows the disabled icon.
				if (bluetoothHeadset.getConnectedDevices().size() > 0) {
					bluetoothImageButton.setEnabled(true);
					bluetoothImageButton.setAlpha(255);
				}
				else {
					bluetoothImageButton.setEnabled(false);
					bluetoothImageButton.setAlpha(128);
					bluetoothImageButton.setImageResource(R.drawable.ic_bluetooth_disabled_white_24dp);
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(int profile) {
			// Dropping the proxy turns toggleBluetooth into a no-op, and SCO is turned off so
			// audio is not left routed to a headset profile that is gone.
			if (profile == BluetoothProfile.HEADSET) {
				bluetoothHeadset = null;
				if (audioManager.isBluetoothScoOn()) {
					audioManager.setBluetoothScoOn(false);
					audioManager.stopBluetoothSco();
				}
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while the activity is finishing are ignored, since they would
			// only update a closing screen.
			if (isFinishing()) {
				return;
			}
			String action = intent.getAction();
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				// A missing state extra defaults to disconnected and so takes the teardown branch.
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				switch (state) {
				case BluetoothProfile.STATE_CONNECTED:
					bluetoothImageButton.setEnabled(true);
					bluetoothImageButton.setAlpha(255);
					// A newly connected headset enables the button and requests SCO audio at once;
					// the icon changes only when the SCO state broadcast below reports connected.
					audioManager.startBluetoothSco();
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					if (audioManager.isBluetoothScoOn()) {
						audioManager.setBluetoothScoOn(false);
						audioManager.stopBluetoothSco();
					}
					bluetoothImageButton.setEnabled(false);
					bluetoothImageButton.setImageResource(R.drawable.ic_bluetooth_disabled_white_24dp);
					bluetoothImageButton.setAlpha(128);
					break;
				}
			}
			else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
				// Only the connected and disconnected SCO states are handled; any other value,
				// such as connecting, matches no case and changes nothing.
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
				switch (state) {
				case AudioManager.SCO_AUDIO_STATE_CONNECTED:
					bluetoothImageButton.setImageResource(R.drawable.ic_bluetooth_connected_white_24dp);
					audioManager.setBluetoothScoOn(true);
					break;
				case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
					bluetoothImageButton.setImageResource(R.drawable.ic_bluetooth_disabled_white_24dp);
					audioManager.setBluetoothScoOn(false);
					break;
				}
			}
		}
	}
	
	/**
	 * handleIntent reads this URI back by taking its first path segment and decoding it. For
	 * example, the number "+34 600" becomes the path "%2B34%20600", because Uri.encode escapes
	 * both the plus sign and the space.
	 */
	public static Uri newCallUri(@NonNull final Context context, @NonNull final String number) {
		final String scheme = context.getString(R.string.phone_uri_scheme);
		final String host = context.getString(R.string.phone_uri_host_make_call);
		final StringBuilder uri = new StringBuilder(scheme).append("://").append(host).append("/");
		uri.append(Uri.encode(number));
		return Uri.parse(uri.toString());
	}
	
	/**
	 * A null value means no veto and no disconnect callbacks.
	 */
	private static CallDelegate callDelegate;
	/**
	 * Public and static so code outside the activity can read it. onCreate clears it for each new
	 * call screen, and it is set when the user moves the call to the mobile operator.
	 */
	public static boolean callRedirectedToGsm;
	
	private SipManager sipManager;
	private Provisioning provisioning;
	private AudioManager audioManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothHeadsetListener bluetoothHeadsetListener;
	private BluetoothHeadset bluetoothHeadset;
	/**
	 * Created on the first CONFIRMED state and repeats every second. It is stopped and nulled in
	 * onPause and on DISCONNECTED, and a later CONFIRMED state recreates it.
	 */
	private Timer callDurationTimer;
	
	private TextView statusTextView;
	private TextView contactTextView;
	private TextView detailTextView;
	private TextView durationTextView;
	private ImageView photoImageView;
	
	private ImageButton speakerImageButton;
	private ImageButton dialpadImageButton;
	private ImageButton microphoneImageButton;
	private ImageButton bluetoothImageButton;
	private ImageButton disconnectImageButton;
	private ImageButton acceptImageButton;
	private ImageButton nativeCallImageButton;
	
	/**
	 * Holds the state last seen by onCallState or refreshed by hangup. It is null before the first
	 * callback, and answer does nothing then.
	 */
	private CallState callState;
	/**
	 * Wall-clock milliseconds at which the call counts as started; onCallTick measures the elapsed
	 * time from this value.
	 */
	private long callStartTimestamp = 0;
	/**
	 * Set by populateRemoteInfo, so onCallState fills in the remote party's labels only once per
	 * instance.
	 */
	private boolean remoteInfoPopulated;
	
	public static void setCallDelegate(@Nullable final CallDelegate delegate) {
		CallActivity.callDelegate = delegate;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Older platform versions are not supported, and the activity closes before inflating its
		// layout.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			finish();
			return;
		}
		setContentView(R.layout.activity_call);
		// Cleared for every new instance so a redirect from an earlier call screen does not carry
		// over.
		callRedirectedToGsm = false;
		final Window window = getWindow();
		// These flags let the call screen appear over the lock screen and wake the display, for
		// example when a call arrives while the device is locked.
		window.addFlags(
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		// A logo value of zero means there is no logo, so the app name is shown as the toolbar
		// title instead.
		final int logo = getLogo();
		if (logo == 0) {
			toolbar.setTitle(R.string.phone_app_name);
		}
		else {
			toolbar.setLogo(logo);
		}
		// Retrieve UI references.
		statusTextView = findViewById(R.id.status);
		contactTextView = findViewById(R.id.contact);
		detailTextView = findViewById(R.id.detail);
		durationTextView = findViewById(R.id.duration);
		photoImageView = findViewById(R.id.photo);
		speakerImageButton = findViewById(R.id.speaker);
		dialpadImageButton = findViewById(R.id.dialpad);
		microphoneImageButton = findViewById(R.id.microphone);
		bluetoothImageButton = findViewById(R.id.bluetooth);
		disconnectImageButton = findViewById(R.id.disconnect);
		acceptImageButton = findViewById(R.id.accept);
		nativeCallImageButton = findViewById(R.id.native_call);
		// Check provisioning.
		sipManager = SipManager.getInstance(this);
		// Without provisioning no call can proceed, so the activity closes before any Bluetooth
		// proxy or listener is set up.
		provisioning = sipManager.getProvisioning(this);
		if (provisioning == null) {
			finish();
			return;
		}
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothHeadsetListener = new BluetoothHeadsetListener();
		// The headset proxy is requested only when an adapter exists and SCO can be used off call.
		// Otherwise bluetoothHeadset stays null and the Bluetooth button does nothing.
		if (bluetoothAdapter != null && audioManager.isBluetoothScoAvailableOffCall()) {
			bluetoothAdapter.getProfileProxy(this, bluetoothHeadsetListener, BluetoothProfile.HEADSET);
		}
		// Setup key buttons.
		dialpadImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Application.sendGoogleAnalyticsEvent("call", "dialpad", "toggle", null);
				final FragmentManager fragmentManager = getSupportFragmentManager();
				// The fragment back stack records whether the dialpad is open: an empty stack
				// means it is hidden. The button is dimmed to alpha 128 while the dialpad is
				// shown.
				if (fragmentManager.getBackStackEntryCount() == 0) {
					final FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.setCustomAnimations(R.anim.slide_up_enter, R.anim.slide_down_exit, R.anim.slide_up_enter, R.anim.slide_down_exit);
					ft.add(R.id.container, new CallDialpadFragment());
					ft.addToBackStack(null);
					ft.commit();
					dialpadImageButton.setAlpha(128);
				}
				else {
					fragmentManager.popBackStack();
					dialpadImageButton.setAlpha(255);
				}
			}
		});
		// Restores the dialpad button's alpha when the dialpad is closed by the back key rather
		// than by the button.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			
			@Override
			public void onBackStackChanged() {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					dialpadImageButton.setAlpha(255);
				}
			}
		});
		// The speaker state can persist outside this activity, so the button starts from
		// AudioManager's current value rather than a fixed default.
		if (audioManager.isSpeakerphoneOn()) {
			speakerImageButton.setAlpha(255);
		}
		else {
			speakerImageButton.setAlpha(128);
		}
		speakerImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Application.sendGoogleAnalyticsEvent("call", "speaker", "toggle", null);
				toggleSpeakerphone();
			}
		});
		// For the microphone button, full alpha means the microphone is muted.
		if (audioManager.isMicrophoneMute()) {
			microphoneImageButton.setAlpha(255);
		}
		else {
			microphoneImageButton.setAlpha(128);
		}
		microphoneImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Application.sendGoogleAnalyticsEvent("call", "microphone", "toggle", null);
				toggleMicrophone();
			}
		});
		bluetoothImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Application.sendGoogleAnalyticsEvent("call", "bluetooth", "toggle", null);
				toggleBluetooth();
			}
		});
		disconnectImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Application.sendGoogleAnalyticsEvent("call", "hangup", null, null);
				hangup();
			}
		});
		acceptImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Application.sendGoogleAnalyticsEvent("call", "accept", null, null);
				answer();
			}
		});
		nativeCallImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(CallActivity.this);
				builder.setTitle(R.string.gsm_call);
				builder.setMessage(R.string.hang_and_make_this_call_through_your_mobile_operator);
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(R.string.call_verb, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Application.sendGoogleAnalyticsEvent("call", "native_call", null, null);
						String number = null;
						// The number to redial comes from the contact's phone number, or else from
						// the caller stored in an incoming-call context. If neither yields a
						// number, nothing happens.
						if (sipManager.getCallState() != null) {
							final Contact contact = callState.getContact();
							if (contact != null) {
								number = contact.getPhoneNumber();
							}
							if (number == null) {
								final Object userData = contact.getUserData();
								if (userData instanceof IncomingCallContext) {
									final IncomingCallContext icc = (IncomingCallContext) userData;
									number = icc.getCaller();
								}
							}
						}
						if (number == null) {
							return;
						}
						// The flag is set before hangup and the mobile operator call are made.
						callRedirectedToGsm = true;
						hangup();
						callByGsm(CallActivity.this, number);
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		// A call is started only on a fresh launch while no call is running. A recreated activity,
		// or one opened during an existing call, attaches to that call through the listeners
		// registered in onResume. A URI that cannot start a call closes the screen.
		if (savedInstanceState == null && (!sipManager.isCallStarted())) {
			// Deal with call URI.
			final boolean intentHandled = handleIntent();
			if (!intentHandled) {
				finish();
			}
		}
		// Audio recording permission is requested with request code 0 if it has not been granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Application.sendGoogleAnalyticsScreenView("/app/call");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// If the call ended while the screen was hidden, the activity closes instead of showing a
		// stale state.
		if (! sipManager.isCallStarted()) {
			finish();
			return;
		}
		// These registrations are undone in onPause, so call updates reach this screen only while
		// it is in the foreground.
		sipManager.registerRegistrationListener(this);
		sipManager.registerCallListener(this);
		// With the adapter switched off, the Bluetooth button is dimmed and disabled regardless of
		// any earlier headset state.
		if (bluetoothAdapter != null && (!bluetoothAdapter.isEnabled())) {
			bluetoothImageButton.setEnabled(false);
			bluetoothImageButton.setAlpha(128);
		}
		// Any exception from registering is swallowed, and the screen then receives no headset or
		// SCO broadcasts.
		try {
			final IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			registerReceiver(bluetoothHeadsetListener, filter);
		}
		catch (Exception x) {
			// Ignored.
		}
		// While the screen is shown, the hardware volume keys adjust the voice call stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Unregistering throws if registration failed in onResume, and that exception is
			// swallowed here.
			unregisterReceiver(bluetoothHeadsetListener);
		}
		catch (Exception x) {
			// Ignored.
		}
		sipManager.unregisterCallListener(this);
		sipManager.unregisterRegistrationListener(this);
		// The timer is stopped so no ticks update a hidden screen; the next CONFIRMED state after
		// resume recreates it.
		if (callDurationTimer != null) {
			callDurationTimer.stop();
			callDurationTimer = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the headset proxy obtained in onCreate. A proxy that arrives after finishing has
		// begun is closed in onServiceConnected instead.
		if (bluetoothAdapter != null) {
			if (bluetoothHeadset != null) {
				bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
				bluetoothHeadset = null;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The hardware call key answers the call. answer does nothing until a call state has been
		// received.
		case KeyEvent.KEYCODE_CALL:
			answer();
			return true;
		// The end-call key is consumed even when no call is running, so it never reaches the
		// default handling.
		case KeyEvent.KEYCODE_ENDCALL:
			if (sipManager.isCallStarted()) {
				hangup();
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	// region CallDialpadFragment.DialpadKeyPressedListener implementation
	
	@Override
	public void onKeyPressed(@NonNull final CallDialpadFragment fragment, final int keyCode) {
		// Digits are ignored once the call has ended.
		if (! sipManager.isCallStarted()) {
			return;
		}
		// Only 0 to 9, star and pound map to a DTMF character; any other key leaves this null and
		// is ignored.
		String dtmf = null;
		switch (keyCode) {
		case KeyEvent.KEYCODE_0:
			dtmf = "0";
			break;
		case KeyEvent.KEYCODE_1:
			dtmf = "1";
			break;
		case KeyEvent.KEYCODE_2:
			dtmf = "2";
			break;
		case KeyEvent.KEYCODE_3:
			dtmf = "3";
			break;
		case KeyEvent.KEYCODE_4:
			dtmf = "4";
			break;
		case KeyEvent.KEYCODE_5:
			dtmf = "5";
			break;
		case KeyEvent.KEYCODE_6:
			dtmf = "6";
			break;
		case KeyEvent.KEYCODE_7:
			dtmf = "7";
			break;
		case KeyEvent.KEYCODE_8:
			dtmf = "8";
			break;
		case KeyEvent.KEYCODE_9:
			dtmf = "9";
			break;
		case KeyEvent.KEYCODE_STAR:
			dtmf = "*";
			break;
		case KeyEvent.KEYCODE_POUND:
			dtmf = "#";
			break;
		}
		if (dtmf != null) {
			try {
				CharSequence currentDetail = detailTextView.getText();
				// Each digit is appended to the detail line, which populateRemoteInfo first set to
				// the number. For example, detail "600123" followed by a press of 5 reads
				// "6001235".
				if (currentDetail != null && currentDetail.length() > 0) {
					final String updatedDetail = currentDetail + dtmf;
					detailTextView.setText(updatedDetail);
				}
				else {
					detailTextView.setText(dtmf);
				}
				// The label is updated before the tone is sent, so a SipManagerException from
				// dialDtmf leaves the digit shown.
				sipManager.dialDtmf(dtmf);
			}
			catch (SipManager.SipManagerException x) {
				// Ignored.
			}
		}
	}
	
	// endregion
	
	// region SipManager.CallListener implementation
	
	@Override
	public void onCallState(@NonNull final CallState callState) {
		// Updates that arrive after finishing has begun are dropped, so the screen is not redrawn
		// while it closes.
		if (isFinishing()) {
			return;
		}
		this.callState = callState;
		final Contact contact = callState.getContact();
		IncomingCallContext icc = null;
		final Object userData = contact.getUserData();
		if (userData instanceof IncomingCallContext) {
			icc = (IncomingCallContext) userData;
		}
		// The remote label is chosen in this order: the caller stored in the incoming-call
		// context, then a number taken from a SIP URI that contains the provisioned domain, then
		// the whole remote URI, and finally the unknown-number string when provisioning or the URI
		// is missing.
		if (! remoteInfoPopulated) {
			if (icc != null) {
				populateRemoteInfo(icc.getCaller());
			}
			else {
				Provisioning provisioning = sipManager.getProvisioning(this) ;
				final Uri remoteUri = callState.getRemoteUri();
				if (provisioning != null && remoteUri != null) {
					final String uri = remoteUri.toString();
					final String domain = provisioning.getDomain();
					if (uri.contains(domain)) {
						// For example, "sip:600123@" followed by the domain and ";transport=tls"
						// is reduced to "600123" by the three replacements.
						String number = uri;
						number = StringUtils.replace(number, "sip:", "");
						number = StringUtils.replace(number, "@" + domain, "");
						number = StringUtils.replace(number, ";transport=tls", "");
						populateRemoteInfo(number);
					}
					// populateRemoteInfo always sets the flag, so this fallback runs only when the
					// URI did not contain the domain.
					if (! remoteInfoPopulated) {
						populateRemoteInfo(remoteUri.toString());
					}
				}
				else {
					populateRemoteInfo(getString(R.string.unknown_number));
				}
			}
		}
		final pjsip_inv_state inviteState = callState.getPJSIPInviteState();
		long stablishedTimestamp = 0;
		// An incoming call that is not yet answered shows accept and reject and hides the mobile
		// operator button. Every branch returns here, so the timer and the state labels below
		// apply only once the call is answered.
		if (icc != null) {
			if (! icc.isStablished()) {
				acceptImageButton.setVisibility(View.VISIBLE);
				disconnectImageButton.setVisibility(View.VISIBLE);
				nativeCallImageButton.setVisibility(View.GONE);
				statusTextView.setText(R.string.incoming_call);
				// The caller hung up, or the call ended before it was answered. A 403 status
				// resets the session, and normal audio is restored before the screen closes.
				if (inviteState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED || inviteState == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
					final int statusCode = callState.getLastStatusCode();
					if (statusCode == pjsip_status_code.PJSIP_SC_FORBIDDEN.swigValue()) {
						Session.from(this).reset(this);
					}
					@SuppressWarnings("deprecation")
					final int defaultVolumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE;
					setVolumeControlStream(defaultVolumeControlStream);
					audioManager.setMode(AudioManager.MODE_NORMAL);
					finish();
					return;
				}
				else {
					// The launch URI's last path segment can request answer or ignore. It is
					// checked on each update while the call is unanswered, and once answer or
					// hangup marks the context established, this branch is not reached again.
					final Intent intent = getIntent();
					final Uri data = intent.getData();
					if (data != null) {
						final String callId = data.getLastPathSegment();
						if (callId != null) {
							if (callId.equals(getString(R.string.phone_uri_host_incoming_path_answer))) {
								answer();
							}
							else if (callId.equals(getString(R.string.phone_uri_host_incoming_path_ignore))) {
								hangup();
							}
						}
					}
					return;
				}
			}
			stablishedTimestamp = icc.getStablishedTimestamp();
		}
		else {
			stablishedTimestamp = 0;
		}
		// Without an established timestamp, the start time is derived from the connect duration,
		// which is multiplied by 1000 to give milliseconds. If it reports 5, the start is set 5000
		// ms before now and the next tick shows 00:05. This happens on every update, so each
		// update re-bases the timer.
		if (stablishedTimestamp == 0) {
			callStartTimestamp = System.currentTimeMillis() - (callState.getConnectDuration() * 1000);
		}
		else {
			callStartTimestamp = stablishedTimestamp;
		}
		if (inviteState == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
			acceptImageButton.setVisibility(View.GONE);
			disconnectImageButton.setVisibility(View.VISIBLE);
			nativeCallImageButton.setVisibility(View.GONE);
			statusTextView.setText(R.string.calling);
		}
		else if (inviteState == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
			acceptImageButton.setVisibility(View.GONE);
			disconnectImageButton.setVisibility(View.VISIBLE);
			nativeCallImageButton.setVisibility(View.GONE);
			statusTextView.setText(R.string.early);
		}
		else if (inviteState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
			acceptImageButton.setVisibility(View.GONE);
			disconnectImageButton.setVisibility(View.VISIBLE);
			nativeCallImageButton.setVisibility(View.GONE);
			statusTextView.setText(R.string.connecting);
		}
		else if (inviteState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
			acceptImageButton.setVisibility(View.GONE);
			disconnectImageButton.setVisibility(View.VISIBLE);
			nativeCallImageButton.setVisibility(View.VISIBLE);
			statusTextView.setText(R.string.call_in_progress);
			// Only one timer exists at a time. It fires every 1000 ms until stopped, because
			// single shot is turned off.
			if (callDurationTimer == null) {
				callDurationTimer = new Timer(new Timer.OnTimeoutListener() {
					
					@Override
					public void onTimeout(Timer timer) {
						onCallTick();
					}
				});
				callDurationTimer.setSingleShot(false);
				callDurationTimer.start(1000);
			}
		}
		else if (inviteState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
			// All call buttons are hidden and the timer stops. The delegate receives the last
			// status code before the activity closes.
			acceptImageButton.setVisibility(View.GONE);
			disconnectImageButton.setVisibility(View.GONE);
			nativeCallImageButton.setVisibility(View.GONE);
			statusTextView.setText(R.string.call_finished);
			if (callDurationTimer != null) {
				callDurationTimer.stop();
				callDurationTimer = null;
			}
			final int statusCode = callState.getLastStatusCode();
			if (callDelegate != null) {
				callDelegate.onDisconnected(this, contact, statusCode);
			}
			// A 403 Forbidden final status triggers Session.reset, in this path and also in the
			// unanswered incoming path above.
			if (statusCode == pjsip_status_code.PJSIP_SC_FORBIDDEN.swigValue()) {
				Session.from(this).reset(this);
			}
			finishCallActivity();
		}
	}
	
	// endregion
	
	// region SipManager.RegistrationListener implementation
	
	@Override
	public void onRegistrationState(@NonNull RegistrationState state) {
	
	}
	
	// endregion
	
	// region micro methods: hangup()
	
	private void answer() {
		// The field is copied to a local so the whole method works on one state object.
		final CallState callState = this.callState;
		if (callState == null) {
			return;
		}
		final Contact contact = callState.getContact();
		IncomingCallContext icc = null;
		final Object userData = contact.getUserData();
		if (userData instanceof IncomingCallContext) {
			icc = (IncomingCallContext) userData;
		}
		// An unanswered incoming call is accepted by sending a SIP INFO request within the call,
		// whose body is the context's event id. On success the context is marked established and
		// the call state is re-notified, so onCallState passes the incoming branch and shows the
		// normal in-call controls. If sending fails, the call is hung up and the activity
		// finishes.
		if (icc != null && (!icc.isStablished())) {
			final Request infoReq = new Request(Request.Method.INFO);
			infoReq.setContentType(IncomingCallContext.INFO_CONTENT_TYPE);
			final String eventId = icc.getEventId();
			infoReq.setBody(eventId);
			try {
				sipManager.sendCallRequest(infoReq);
				icc.setStablished(true);
				sipManager.notifyCallState();
			}
			catch (SipManager.SipManagerException ex) {
				try {
					sipManager.hangupCall();
				}
				catch (Exception x) {
					// Ignored.
				}
				finish();
			}
		}
		// Answering always turns the speakerphone off, so the call starts on the earpiece.
		if (audioManager.isSpeakerphoneOn()) {
			toggleSpeakerphone();
		}
		acceptImageButton.setVisibility(View.GONE);
	}
	
	/**
	 * Once finish has been called, isFinishing is true, so this body runs at most once even when
	 * hangup and a DISCONNECTED update both reach it.
	 */
	private void finishCallActivity() {
		if (isFinishing()) {
			return;
		}
		audioManager.setMode(AudioManager.MODE_NORMAL);
		@SuppressWarnings("deprecation")
		final int defaultVolumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE;
		setVolumeControlStream(defaultVolumeControlStream);
		// The application context is kept because the toast fires one second later, after this
		// activity has finished.
		final Context context = getApplicationContext();
		// Statistics are posted from the callState field before finish and before the local copy
		// below.
		postStatistics(this, callState);
		finish();
		final CallState callState = this.callState;
		if (callState == null) {
			return;
		}
		final CallState.Stat stat = callState.getStatistics();
		if (stat == null) {
			return;
		}
		// Both totals include IP header bytes. For example, 1,000,000 received bytes plus 48,576
		// header bytes, with nothing sent, gives 1,048,576 bytes, which is shown as 1.000 MB.
		final long totalRxBytes = stat.getRxBytes() + stat.getRxIpHeadersBytes();
		final long totalTxBytes = stat.getTxBytes() + stat.getTxIpHeadersBytes();
		if (totalRxBytes > 0 || totalTxBytes > 0) {
			final String dataUsage = getString(R.string.data_usage);
			final String connection = Connectivity.isWifiConnection(this) ? getString(R.string.wifi) : getString(R.string.mobile_data);
			final Timer timer = new Timer(new Timer.OnTimeoutListener() {
				@Override
				public void onTimeout(Timer timer) {
					// One MB here is 1024 × 1024 bytes, and the value is shown with three
					// decimals.
					final float dataUsageMB = (totalRxBytes + totalTxBytes) / (1024.0f * 1024.0f);
					final String mesg = String.format("%s\n%s: %.3f MB", connection, dataUsage, dataUsageMB);
					Toast.makeText(context, mesg, Toast.LENGTH_LONG).show();
				}
			});
			// The toast is shown once, one second after the screen closes, and it names the
			// connection type by Wi-Fi or mobile data.
			timer.setSingleShot(true);
			timer.start(1000);
		}
	}
	
	/**
	 * Accepts three URI shapes: tel or callto URIs, the app's own scheme with the make-call host,
	 * and a contacts data row with the app's MIME type. It returns true only if makeCall starts
	 * the call.
	 */
	private boolean handleIntent() {
		final Intent intent = getIntent();
		final Uri data = intent.getData();
		if (data == null) {
			return false;
		}
		final String scheme = data.getScheme();
		String number = null;
		Contact contact = null;
		if ("tel".equals(scheme) || "callto".equals(scheme)) {
			// For "tel:600123" the scheme-specific part is "600123", which is decoded to give the
			// number.
			final String ssp = data.getEncodedSchemeSpecificPart();
			if (ssp != null && ssp.length() > 0) {
				number = Uri.decode(ssp);
			}
			if (number != null) {
				final Provisioning prov = Session.from(this).getProvisioning();
				contact = Contact.create(prov, number);
			}
		}
		else if (getString(R.string.phone_uri_scheme).equals(scheme)) {
			final String host = data.getHost();
			if (getString(R.string.phone_uri_host_make_call).equals(host)) {
				// Only the first path segment is used as the number, and any further segments are
				// ignored.
				final List<String> segments = data.getPathSegments();
				String remoteNumber = null;
				if (segments.size() >= 1) {
					remoteNumber = segments.get(0);
					number = Uri.decode(remoteNumber);
				}
				else {
					number = null;
				}
				if (number != null) {
					final Provisioning prov = Session.from(this).getProvisioning();
					contact = Contact.create(prov, number);
				}
			}
			else if (getString(R.string.phone_uri_host_incoming).equals(host)) {
				// Dismiss the incoming call notification.
				Notifications.getNotificationManager(this).cancel(Notifications.ID_INCOMING_CALL);
				// The incoming-call host only dismisses the incoming notification, and returning
				// false makes onCreate finish the activity.
				return false;
			}
		}
		else if ("content".equals(scheme)) {
			String type = intent.getType();
			String authority = data.getAuthority();
			// Content URIs are accepted only from the contacts data authority and with the app's
			// MIME type. The number is read from the first row's "data2" column, and the cursor is
			// closed in every case.
			if (ContactsContract.Data.CONTENT_URI.getAuthority().equals(authority) &&
				FennevoPhone.getMimeType(this).equals(type)) {
				ContentResolver resolver = getContentResolver();
				Cursor c = resolver.query(data, null, null, null, null);
				if (c != null && c.moveToFirst()) {
					number = c.getString(c.getColumnIndex("data2"));
					if (number != null) {
						final Provisioning prov = Session.from(this).getProvisioning();
						contact = Contact.create(prov, number);
					}
				}
				if (c != null) {
					c.close();
				}
			}
		}
		// Both a number and a contact are required; if Contact.create yields null, no call is
		// attempted.
		if (number == null || contact == null) {
			return false;
		}
		populateRemoteInfo(number);
		return makeCall(contact);
	}
	
	private void hangup() {
		// The state is refreshed from the manager, not taken from the last callback. Marking an
		// unanswered incoming context as established stops onCallState from treating later updates
		// as a ringing call.
		callState = sipManager.getCallState();
		if (callState != null) {
			final Contact contact = callState.getContact();
			final Object userData = contact.getUserData();
			if (userData instanceof IncomingCallContext) {
				final IncomingCallContext icc = (IncomingCallContext) userData;
				if (! icc.isStablished()) {
					icc.setStablished(true);
				}
			}
		}
		try {
			// A hangup exception is ignored: the disconnect button is hidden and the screen closes
			// either way.
			sipManager.hangupCall(true);
		}
		catch (SipManager.SipManagerException x) {
			// Ignored.
		}
		disconnectImageButton.setVisibility(View.GONE);
		finishCallActivity();
	}
	
	// endregion
	
	// region micro methods: makeCall(Contact)
	
	private boolean makeCall(@NonNull final Contact contact) {
		// A veto from the delegate counts as a failed call and is logged without ever reaching
		// SipManager.
		if (callDelegate != null && (! callDelegate.canMakeCall(this, contact))) {
			logFailedCall(contact);
			return false;
		}
		try {
			// Any exception from makeCall is treated as a failed call and reported to the delegate
			// with the value of PJSIP_SC_REQUEST_TIMEOUT.
			sipManager.makeCall(this, contact);
		}
		catch (Exception x) {
			logFailedCall(contact);
			if (callDelegate != null) {
				callDelegate.onDisconnected(this, contact, pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT.swigValue());
			}
			return false;
		}
		// Outgoing calls also start with the speakerphone off.
		if (audioManager.isSpeakerphoneOn()) {
			toggleSpeakerphone();
		}
		return true;
	}
	
	/**
	 * A failed outgoing call is logged with the current time and a duration of 0; it is not logged
	 * when the contact has no phone number.
	 */
	private void logFailedCall(@NonNull final Contact contact) {
		final String number = contact.getPhoneNumber();
		if (TextUtils.isEmpty(number)) {
			return;
		}
		CallLog.logCall(this, number, System.currentTimeMillis(), 0, CallLogContract.Calls.OUTGOING_TYPE);
	}
	
	// endregion
	
	// region micro methods: onCallTick()
	
	private void onCallTick() {
		if (isFinishing()) {
			return;
		}
		// Elapsed seconds are split into hours, minutes and seconds. For example, 3725 s gives 1 h
		// with 125 s left, then 2 min and 5 s, shown as "1:02:05"; under one hour, 125 s is shown
		// as "02:05".
		long duration = (System.currentTimeMillis() - callStartTimestamp) / 1000;
		final long hours = duration / 3600;
		duration = duration % 3600;
		final long minutes = duration / 60;
		duration = duration % 60;
		final long seconds = duration;
		if (hours == 0) {
			durationTextView.setText(String.format("%02d:%02d", minutes, seconds));
		}
		else {
			durationTextView.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
		}
	}
	
	// endregion
	
	// region micro methods: populateRemoteInfo(String)
	
	private void populateRemoteInfo(@NonNull final String number) {
		// The flag is set first, so onCallState does not populate again even if the contacts
		// lookup finds nothing.
		remoteInfoPopulated = true;
		contactTextView.setText(number);
		final CharSequence currentDetail = detailTextView.getText();
		// The detail line is filled only when empty, so DTMF digits already shown are kept.
		if (currentDetail == null || currentDetail.length() == 0) {
			detailTextView.setText(number);
		}
		// The contacts lookup runs on a background thread, and its result updates the name and
		// photo on the UI thread. A null result leaves the number and the current photo in place.
		new AsyncTask<String, Void, PhoneLookup>() {
			
			@Override
			protected PhoneLookup doInBackground(String[] params) {
				String number = params[0];
				return ContactsDAO.lookupPhone(CallActivity.this, number);
			}
			
			@Override
			protected void onPostExecute(PhoneLookup result) {
				if (result != null) {
					String displayName = result.getDisplayName();
					if (displayName != null && displayName.length() > 0) {
						contactTextView.setText(displayName);
					}
					ContentResolver resolver = getContentResolver();
					final Uri lookupUri = result.getLookupUri();
					if (lookupUri != null) {
						// The photo falls back in this order: the full photo, then the thumbnail,
						// then the default person drawable.
						com.fennevo.phone.content.contacts.Contact.loadPhoto(resolver, lookupUri,
							new com.fennevo.phone.content.contacts.Contact.BitmapLoadCompletion() {
							@Override
							public void onBitmapLoaded(@NonNull Uri uri, @Nullable Bitmap bitmap) {
								if (bitmap != null) {
									photoImageView.setImageBitmap(bitmap);
								}
								else {
									com.fennevo.phone.content.contacts.Contact.loadThumnail(getContentResolver(), lookupUri,
										new com.fennevo.phone.content.contacts.Contact.BitmapLoadCompletion() {
										@Override
										public void onBitmapLoaded(@NonNull Uri uri, @Nullable Bitmap bitmap) {
											if (bitmap != null) {
												photoImageView.setImageBitmap(bitmap);
											}
											else {
												photoImageView.setImageResource(R.drawable.person_dark_540dp);
											}
										}
									});
								}
							}
						});
					}
					else {
						photoImageView.setImageResource(R.drawable.person_dark_540dp);
					}
				}
			}
			
		}.execute(number);
	}
	
	// endregion
	
	// region micro methods: postStatistics(Context, CallState)
	
	private static void postStatistics(@NonNull final Context context, final CallState state) {
		// Quietly does nothing if there is no state, session token, statistics or call id. The
		// result of the post is ignored.
		if (state == null) {
			return;
		}
		final Session session = Session.from(context);
		final String token = session.getToken();
		if (token == null) {
			return;
		}
		final CallState.Stat stat = state.getStatistics();
		if (stat == null) {
			return;
		}
		final Contact contact = state.getContact();
		RtpStatisticsClient.Leg leg;
		String id;
		final Object userData = contact.getUserData();
		// Incoming calls are reported as the IN leg with the context's event id, and outgoing
		// calls as the OUT leg with the state's local id.
		if (userData instanceof IncomingCallContext) {
			final IncomingCallContext icc = (IncomingCallContext) userData;
			leg = RtpStatisticsClient.Leg.IN;
			id = icc.getEventId();
		}
		else {
			leg = RtpStatisticsClient.Leg.OUT;
			id = state.getLocalId();
		}
		if (id == null) {
			return;
		}
		RtpStatisticsClient.execute(context, token, leg, id, stat, new ResultAsyncTask.OnResultListener<Integer>() {
			@Override
			public void onResult(ResultAsyncTask<Integer> task, Integer result) {
				// Result is not used.
			}
		});
	}
	
	// endregion
	
	// region micro methods: toggleXxx()
	
	private void toggleBluetooth() {
		// Only requests that SCO start or stop; the icon and setBluetoothScoOn follow later from
		// the SCO state broadcast in BluetoothHeadsetListener.
		if (bluetoothHeadset == null) {
			// BluetoothHeadset has not been set in this app.
			return;
		}
		if (audioManager.isBluetoothScoOn()) {
			audioManager.stopBluetoothSco();
		}
		else {
			audioManager.startBluetoothSco();
		}
	}
	
	/**
	 * Alpha 255 marks the microphone as muted, and 128 as live.
	 */
	private void toggleMicrophone() {
		if (audioManager.isMicrophoneMute()) {
			audioManager.setMicrophoneMute(false);
			microphoneImageButton.setAlpha(128);
		}
		else {
			audioManager.setMicrophoneMute(true);
			microphoneImageButton.setAlpha(255);
		}
	}
	
	/**
	 * Alpha 255 marks the speakerphone as on. answer and makeCall call this only when the speaker
	 * is on, to turn it off.
	 */
	private void toggleSpeakerphone() {
		if (audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(false);
			speakerImageButton.setAlpha(128);
		}
		else {
			audioManager.setSpeakerphoneOn(true);
			speakerImageButton.setAlpha(255);
		}
	}
	
	// endregion
}
