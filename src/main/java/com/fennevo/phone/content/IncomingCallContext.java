/*
 * Holds one incoming call's details, read from a Bundle of string extras, and records when the
 * call became established. fromBundle returns an instance only when event id, caller, callee and
 * proxy are all present; domain may be null. buildUri combines caller and proxy into a SIP URI
 * with TLS transport.
 */
package com.fennevo.phone.content;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IncomingCallContext {

	public static final String HEADER_EVENT_ID = "X-Event-Id";
	public static final String HEADER_DOMAIN = "X-Domain";
	public static final String INFO_CONTENT_TYPE = "application/vnd+fennevo.answer";
	private String eventId;
	private String caller;
	private String callee;
	private String domain;
	private String proxy;
	private boolean stablished = false;
	private long stablishedTimestamp = 0;

	/**
	 * Missing keys read as null, and isValid then rejects the context, so the caller gets null.
	 */
	public static @Nullable IncomingCallContext fromBundle(@NonNull Bundle bundle) {

		IncomingCallContext returnContext = new IncomingCallContext();
		returnContext.caller = bundle.getString("caller");
		returnContext.callee = bundle.getString("callee");
		returnContext.domain = bundle.getString("domain");
		returnContext.eventId = bundle.getString("eventId");
		returnContext.proxy = bundle.getString("proxy");

		if (returnContext.isValid()) {
			return returnContext;
		}

		return null;
	}

	private IncomingCallContext() { }

	public String getCaller() {
		return this.caller;
	}

	public String getCallee() {
		return this.callee;
	}

	public String getDomain() {
		return this.domain;
	}

	public String getEventId() {
		return this.eventId;
	}

	public String getProxy() {
		return this.proxy;
	}

	public boolean isStablished() {
		return this.stablished;
	}

	public void setStablished(boolean stablished) {
		// The timestamp changes only on a real transition. Becoming established records the
		// current wall-clock time, and leaving that state resets it to 0; setting the same value
		// again keeps the first timestamp.
		if (this.stablished != stablished) {
			this.stablished = stablished;

			if (this.stablished) {
				this.stablishedTimestamp = System.currentTimeMillis();
			}
			else {
				this.stablishedTimestamp = 0;
			}
		}
	}

	public long getStablishedTimestamp() {
		return this.stablishedTimestamp;
	}

	public boolean isValid() {
		// domain is not required.
		return (this.eventId != null && this.caller != null && this.callee != null && this.proxy != null);
	}

	public @Nullable Uri buildUri() {

		if (!isValid()) {
			return null;
		}

		// Caller and proxy are inserted as they are; for example, caller 1001 and proxy p give
		// sip:1001@p;transport=tls.
		return Uri.parse("sip:" + this.caller + "@" + this.proxy + ";transport=tls");
	}
}
