// Stand-in for the pjsua2 SIP stack (native, served by no registry): an audio port of the conference
// bridge. A port sends its audio to each port it transmits to, at its own level.
package org.pjsip.pjsua2;

import java.util.HashSet;

public class AudioMedia extends Media
{
    final HashSet<AudioMedia> sinks = new HashSet<>();
    float txLevel = 1;
    float rxLevel = 1;

    public static AudioMedia typecastFromMedia(Media media)
    {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    public void adjustTxLevel(float level) throws Exception
    {
        txLevel = level;
    }

    public void adjustRxLevel(float level) throws Exception
    {
        rxLevel = level;
    }

    public void startTransmit(AudioMedia sink) throws Exception
    {
        if(sink == null)
        {
            throw new Exception("No sink");
        }
        sinks.add(sink);
        onTransmitChanged();
    }

    public void stopTransmit(AudioMedia sink) throws Exception
    {
        sinks.remove(sink);
        onTransmitChanged();
    }

    void onTransmitChanged()
    {
    }
}
