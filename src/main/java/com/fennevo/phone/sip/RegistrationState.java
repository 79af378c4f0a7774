/*
 * Immutable snapshot of a SIP account registration: status code, configured/active/online flags,
 * expiration and an opaque user-info object. The protected constructor fixes these values, so only
 * this package or subclasses create instances.
 */
package com.fennevo.phone.sip;

import androidx.annotation.Nullable;

import org.pjsip.pjsua2.pjsip_status_code;

public class RegistrationState
{
    private int statusCode;
    private boolean configured;
    private boolean active;
    private boolean online;
    private int expiration;
    private Object userInfo;

    public int getStatusCode()
    {
        return statusCode;
    }

    @Nullable
    public pjsip_status_code getPJSIPStatusCode()
    {
        try
        {
            // Any exception from converting the raw code, such as for a value with no matching
            // constant, yields null, so callers must check before using the enum.
            return pjsip_status_code.swigToEnum(statusCode);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public boolean isConfigured()
    {
        return configured;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isOnline()
    {
        return online;
    }

    public int getExpiration()
    {
        return expiration;
    }

    public Object getUserInfo()
    {
        return userInfo;
    }

    protected RegistrationState(int statusCode, boolean configured, boolean active, boolean online, int expiration, Object userInfo)
    {
        this.statusCode=statusCode;
        this.configured=configured;
        this.active=active;
        this.online=online;
        this.expiration=expiration;
        this.userInfo=userInfo;
    }
}
