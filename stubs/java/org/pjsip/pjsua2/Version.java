// Stand-in for the pjsua2 SIP stack (native, served by no registry): the library version.
package org.pjsip.pjsua2;

public class Version
{
    String full;

    public String getFull()
    {
        return full;
    }
}
