// Stand-in for the pjsua2 SIP stack (native, served by no registry): a duration.
package org.pjsip.pjsua2;

public class TimeVal
{
    int sec;

    public int getSec()
    {
        return sec;
    }
}
