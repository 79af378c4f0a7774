// Stand-in for the pjsua2 SIP stack (native, served by no registry): SIP settings of an account.
package org.pjsip.pjsua2;

public class AccountSipConfig
{
    AuthCredInfoVector authCreds = new AuthCredInfoVector();

    public AuthCredInfoVector getAuthCreds()
    {
        return authCreds;
    }
}
