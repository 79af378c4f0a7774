// Stand-in for the pjsua2 SIP stack (native, served by no registry): the settings of a SIP transport.
package org.pjsip.pjsua2;

public class TransportConfig
{
    /**
     * 0 lets the system pick a free port.
     */
    int port;

    public void setPort(int port)
    {
        this.port = port;
    }

    public void delete()
    {
    }
}
