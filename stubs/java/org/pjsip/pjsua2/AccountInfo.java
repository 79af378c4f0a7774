// Stand-in for the pjsua2 SIP stack (native, served by no registry): a snapshot of an account's registration.
package org.pjsip.pjsua2;

public class AccountInfo
{
    pjsip_status_code regStatus;
    boolean regIsConfigured;
    boolean regIsActive;
    boolean onlineStatus;
    int regExpiresSec;

    public pjsip_status_code getRegStatus()
    {
        return regStatus;
    }

    public boolean getRegIsConfigured()
    {
        return regIsConfigured;
    }

    public boolean getRegIsActive()
    {
        return regIsActive;
    }

    public boolean getOnlineStatus()
    {
        return onlineStatus;
    }

    public int getRegExpiresSec()
    {
        return regExpiresSec;
    }
}
