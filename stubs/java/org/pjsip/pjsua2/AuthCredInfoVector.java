// Stand-in for the pjsua2 SIP stack (native, served by no registry): the credentials of an account.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector
{
    final ArrayList<AuthCredInfo> items = new ArrayList<>();

    public void add(AuthCredInfo item)
    {
        items.add(item);
    }
}
