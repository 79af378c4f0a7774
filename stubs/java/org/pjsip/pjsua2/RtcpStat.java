// Stand-in for the pjsua2 SIP stack (native, served by no registry): counters of both directions of a stream.
package org.pjsip.pjsua2;

public class RtcpStat
{
    RtcpStreamStat rxStat = new RtcpStreamStat();
    RtcpStreamStat txStat = new RtcpStreamStat();

    public RtcpStreamStat getRxStat()
    {
        return rxStat;
    }

    public RtcpStreamStat getTxStat()
    {
        return txStat;
    }
}
