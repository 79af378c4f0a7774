package com.fennevo.phone.session;

import android.text.TextUtils;

/**
 * SIP credentials, as GET /mapp/provisioning returns them and as the session file stores them.
 * Gson fills the fields, so their names are the JSON keys.
 */
public class Provisioning {

	private String username;
	private String password;
	private String domain;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * All three values are needed to register and to call.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(domain);
	}
}
