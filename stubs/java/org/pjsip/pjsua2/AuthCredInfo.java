// Stand-in for the pjsua2 SIP stack (native, served by no registry): a credential for digest authentication.
package org.pjsip.pjsua2;

public class AuthCredInfo
{
    final String scheme;
    final String realm;
    final String username;
    /**
     * 0 means data is the plain password.
     */
    final int dataType;
    final String data;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data)
    {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }
}
