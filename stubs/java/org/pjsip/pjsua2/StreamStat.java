// Stand-in for the pjsua2 SIP stack (native, served by no registry): statistics of a call's stream.
package org.pjsip.pjsua2;

public class StreamStat
{
    RtcpStat rtcp = new RtcpStat();

    public RtcpStat getRtcp()
    {
        return rtcp;
    }
}
