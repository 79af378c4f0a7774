// Stand-in for the pjsua2 SIP stack (native, served by no registry): the media a call offers.
package org.pjsip.pjsua2;

public class CallSetting
{
    int audioCount = 1;
    int videoCount = 0;

    public void setAudioCount(int audioCount)
    {
        this.audioCount = audioCount;
    }

    public void setVideoCount(int videoCount)
    {
        this.videoCount = videoCount;
    }
}
