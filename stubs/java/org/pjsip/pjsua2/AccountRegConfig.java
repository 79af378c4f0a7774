// Stand-in for the pjsua2 SIP stack (native, served by no registry): registration settings of an account.
package org.pjsip.pjsua2;

public class AccountRegConfig
{
    String registrarUri;
    boolean registerOnAdd = true;
    int timeoutSec = 300;

    public void setRegistrarUri(String registrarUri)
    {
        this.registrarUri = registrarUri;
    }

    public void setRegisterOnAdd(boolean registerOnAdd)
    {
        this.registerOnAdd = registerOnAdd;
    }
}
