// Stand-in for the pjsua2 SIP stack (native, served by no registry): user agent settings.
package org.pjsip.pjsua2;

public class UaConfig
{
    String userAgent;
    int maxCalls = 4;
    StringVector nameserver = new StringVector();

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public void setMaxCalls(int maxCalls)
    {
        this.maxCalls = maxCalls;
    }

    public void setNameserver(StringVector nameserver)
    {
        this.nameserver = nameserver;
    }
}
