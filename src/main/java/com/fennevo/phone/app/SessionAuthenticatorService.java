/*
 * Bound service that gives clients the binder of a SessionAuthenticator; onCreate creates the
 * authenticator before onBind hands it out.
 */
package com.fennevo.phone.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fennevo.phone.session.SessionAuthenticator;

public class SessionAuthenticatorService extends Service {

	private SessionAuthenticator sessionAuthenticator;

	@Override
	public void onCreate() {
		sessionAuthenticator = new SessionAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sessionAuthenticator.getIBinder();
	}
}
