// Stand-in for the pjsua2 SIP stack (native, served by no registry): a request sent inside a call.
package org.pjsip.pjsua2;

public class CallSendRequestParam
{
    String method;
    SipTxOption txOption = new SipTxOption();

    public void setMethod(String method)
    {
        this.method = method;
    }

    public SipTxOption getTxOption()
    {
        return txOption;
    }
}
