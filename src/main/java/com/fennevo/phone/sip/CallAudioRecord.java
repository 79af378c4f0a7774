/*
 * Records call audio as an AudioRecord that attaches the platform echo canceler, gain control and
 * noise suppressor to its own audio session, but only on API 16 and later and only when
 * ManualControl.enabled is set. Each effect it creates is then switched to the on/off state held
 * in ManualControl. The ManualControl flags are static and read only in the constructor, so they
 * must be set before an instance is built; changing them later has no effect on existing
 * recorders. release() frees whichever effects were created before releasing the recorder itself.
 */
package com.fennevo.phone.sip;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

public class CallAudioRecord extends AudioRecord
{
    /**
     * Each effect is bound to this recorder's session. It stays null when the effect is
     * unavailable, when creation returns null or when manual control is off, and release() nulls
     * it again.
     */
    private AudioEffect acousticEchoCanceler = null;
    private AudioEffect automaticGainControl = null;
    private AudioEffect noiseSupressor = null;

    public CallAudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) throws IllegalArgumentException
    {
        super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
        {
            if(ManualControl.enabled)
            {
                // Every effect is created on this recorder's session id, so it processes only this
                // recorder's input.
                int id = getAudioSessionId();
                //AcousticEchoCanceler
                if (AcousticEchoCanceler.isAvailable())
                {
                    acousticEchoCanceler = AcousticEchoCanceler.create(id);
                    // setEnabled is called only when the current state differs from the wanted
                    // one. A failure is swallowed, which leaves the effect in whatever state the
                    // platform gave it and keeps the recorder usable.
                    if (acousticEchoCanceler != null && acousticEchoCanceler.getEnabled() != ManualControl.acousticEchoCancelerEnabled)
                    {
                        try
                        {
                            acousticEchoCanceler.setEnabled(ManualControl.acousticEchoCancelerEnabled);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                //AutomaticGainControl
                if (AutomaticGainControl.isAvailable())
                {
                    automaticGainControl = AutomaticGainControl.create(id);
                    if (automaticGainControl != null && automaticGainControl.getEnabled() != ManualControl.automaticGainControlEnabled)
                    {
                        try
                        {
                            automaticGainControl.setEnabled(ManualControl.automaticGainControlEnabled);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                //NoiseSuppressor
                if (NoiseSuppressor.isAvailable())
                {
                    noiseSupressor = NoiseSuppressor.create(id);
                    if (noiseSupressor != null && noiseSupressor.getEnabled() != ManualControl.noiseSupressorEnabled)
                    {
                        try
                        {
                            noiseSupressor.setEnabled(ManualControl.noiseSupressorEnabled);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void release()
    {
        // Effects are released and nulled before super.release(), so a second call to release()
        // skips them and only reaches the base class.
        if(acousticEchoCanceler!=null)
        {
            acousticEchoCanceler.release();
            acousticEchoCanceler=null;
        }
        if(automaticGainControl!=null)
        {
            automaticGainControl.release();
            automaticGainControl=null;
        }
        if(noiseSupressor!=null)
        {
            noiseSupressor.release();
            noiseSupressor=null;
        }
        super.release();
    }

    /**
     * Process-wide switches shared by every CallAudioRecord: enabled gates the whole effect setup,
     * and the three booleans give the wanted state of each effect. All four default to false.
     */
    protected static final class ManualControl
    {
        protected static boolean enabled = false;
        protected static boolean acousticEchoCancelerEnabled;
        protected static boolean automaticGainControlEnabled;
        protected static boolean noiseSupressorEnabled;
    }
}
