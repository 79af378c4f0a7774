// Stand-in for the pjsua2 SIP stack (native, served by no registry): one medium of a call.
package org.pjsip.pjsua2;

public class CallMediaInfo
{
    pjmedia_type type;
    pjsua_call_media_status status;

    public pjmedia_type getType()
    {
        return type;
    }

    public pjsua_call_media_status getStatus()
    {
        return status;
    }
}
