// Stand-in for the pjsua2 SIP stack (native, served by no registry): a snapshot of a call.
package org.pjsip.pjsua2;

/**
 * Only these fields exist here; pjsua2's CallInfo also has local URI, role, call ID.
 */
public class CallInfo
{
    pjsip_inv_state state;
    String remoteUri;
    pjsip_status_code lastStatusCode;
    String lastReason;
    TimeVal connectDuration = new TimeVal();
    TimeVal totalDuration = new TimeVal();
    CallMediaInfoVector media = new CallMediaInfoVector();

    public pjsip_inv_state getState()
    {
        return state;
    }

    public String getRemoteUri()
    {
        return remoteUri;
    }

    public pjsip_status_code getLastStatusCode()
    {
        return lastStatusCode;
    }

    public String getLastReason()
    {
        return lastReason;
    }

    public TimeVal getConnectDuration()
    {
        return connectDuration;
    }

    public TimeVal getTotalDuration()
    {
        return totalDuration;
    }

    public CallMediaInfoVector getMedia()
    {
        return media;
    }
}
