// Stand-in for the pjsua2 SIP stack (native, served by no registry): counters of one direction of a stream.
package org.pjsip.pjsua2;

public class RtcpStreamStat
{
    long pkt;
    long loss;
    long bytes;
    MathStat jitterUsec = new MathStat();

    public long getPkt()
    {
        return pkt;
    }

    public long getLoss()
    {
        return loss;
    }

    public long getBytes()
    {
        return bytes;
    }

    public MathStat getJitterUsec()
    {
        return jitterUsec;
    }
}
