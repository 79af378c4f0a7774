// Stand-in for the pjsua2 SIP stack (native, served by no registry): the sound device. Its capture
// port records from the microphone while it transmits to any port; like the stack's Android audio
// driver it records through the app's own recorder class, which applies the call's audio effects.
package org.pjsip.pjsua2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudDevManager
{
    private static final String RECORDER_CLASS = "com.fennevo.phone.sip.CallAudioRecord";
    private static final int SAMPLE_RATE = 16000;

    private final CaptureMedia captureMedia = new CaptureMedia();
    private final AudioMedia playbackMedia = new AudioMedia();

    public AudioMedia getCaptureDevMedia() throws Exception
    {
        return captureMedia;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception
    {
        return playbackMedia;
    }

    /**
     * Removes a call's port from the bridge, with every connection to or from it.
     */
    void disconnect(AudioMedia media)
    {
        media.sinks.clear();
        playbackMedia.sinks.remove(media);
        captureMedia.sinks.remove(media);
        captureMedia.onTransmitChanged();
    }

    private static class CaptureMedia extends AudioMedia
    {
        private AudioRecord recorder;

        @Override
        void onTransmitChanged()
        {
            if(!sinks.isEmpty() && recorder == null)
            {
                try
                {
                    int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 10 * 2);
                    recorder = (AudioRecord) Class.forName(RECORDER_CLASS)
                            .getConstructor(int.class, int.class, int.class, int.class, int.class)
                            .newInstance(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    recorder.startRecording();
                    Endpoint.log("Capture device opened");
                }
                catch(Exception e)
                {
                    Endpoint.log("Unable to open the capture device: " + e);
                    close();
                }
            }
            else if(sinks.isEmpty() && recorder != null)
            {
                close();
                Endpoint.log("Capture device closed");
            }
        }

        private void close()
        {
            if(recorder != null)
            {
                try
                {
                    recorder.stop();
                }
                catch(Exception ignored)
                {
                }
                recorder.release();
                recorder = null;
            }
        }
    }
}
