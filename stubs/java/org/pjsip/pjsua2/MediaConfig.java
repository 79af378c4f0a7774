// Stand-in for the pjsua2 SIP stack (native, served by no registry): media settings of the endpoint.
package org.pjsip.pjsua2;

public class MediaConfig
{
    int quality = 8;
    int threadCnt = 1;
    int audioFramePtime = 20;
    boolean noVad = false;

    public void setQuality(int quality)
    {
        this.quality = quality;
    }

    public void setThreadCnt(int threadCnt)
    {
        this.threadCnt = threadCnt;
    }

    public void setAudioFramePtime(int audioFramePtime)
    {
        this.audioFramePtime = audioFramePtime;
    }

    public void setNoVad(boolean noVad)
    {
        this.noVad = noVad;
    }
}
