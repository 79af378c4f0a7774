// Stand-in for the pjsua2 SIP stack (native, served by no registry): media settings of an account.
package org.pjsip.pjsua2;

public class AccountMediaConfig
{
    pjmedia_srtp_use srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED;
    int srtpSecureSignaling = 0;

    public void setSrtpUse(pjmedia_srtp_use srtpUse)
    {
        this.srtpUse = srtpUse;
    }

    public void setSrtpSecureSignaling(int srtpSecureSignaling)
    {
        this.srtpSecureSignaling = srtpSecureSignaling;
    }
}
