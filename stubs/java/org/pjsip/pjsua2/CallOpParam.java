// Stand-in for the pjsua2 SIP stack (native, served by no registry): parameters of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam
{
    pjsip_status_code statusCode;
    CallSetting opt = new CallSetting();
    SipTxOption txOption = new SipTxOption();

    public void setStatusCode(pjsip_status_code statusCode)
    {
        this.statusCode = statusCode;
    }

    public CallSetting getOpt()
    {
        return opt;
    }

    public SipTxOption getTxOption()
    {
        return txOption;
    }
}
