// Stand-in for the pjsua2 SIP stack (native, served by no registry): extra content of an outgoing SIP request.
package org.pjsip.pjsua2;

public class SipTxOption
{
    SipHeaderVector headers = new SipHeaderVector();
    String contentType;
    String msgBody;

    public SipHeaderVector getHeaders()
    {
        return headers;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public void setMsgBody(String msgBody)
    {
        this.msgBody = msgBody;
    }
}
