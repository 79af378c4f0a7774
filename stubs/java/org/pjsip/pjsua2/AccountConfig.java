// Stand-in for the pjsua2 SIP stack (native, served by no registry): the settings an account is created with.
package org.pjsip.pjsua2;

public class AccountConfig
{
    String idUri;
    AccountRegConfig regConfig = new AccountRegConfig();
    AccountSipConfig sipConfig = new AccountSipConfig();
    AccountMediaConfig mediaConfig = new AccountMediaConfig();

    public void setIdUri(String idUri)
    {
        this.idUri = idUri;
    }

    public AccountRegConfig getRegConfig()
    {
        return regConfig;
    }

    public AccountSipConfig getSipConfig()
    {
        return sipConfig;
    }

    public AccountMediaConfig getMediaConfig()
    {
        return mediaConfig;
    }
}
