// Stand-in for the pjsua2 SIP stack (native, served by no registry): the library instance. It keeps
// the calls, the sound device and the codec choice, and runs the network side of every call on the
// main looper, as timed events, the way the real stack runs it on its own worker thread.
package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class Endpoint
{
    /**
     * Bit rates of the codecs the stand-in offers, in bits per second.
     */
    private static final String[] CODECS = { "iLBC/8000/1", "G722/16000/1", "PCMA/8000/1", "PCMU/8000/1" };
    private static final int[] CODEC_BIT_RATES = { 15200, 64000, 64000, 64000 };

    static Endpoint instance;

    private boolean created;
    private boolean started;
    private int transportCount;
    EpConfig config;
    final AudDevManager audDevManager = new AudDevManager();
    final ArrayList<Call> calls = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Short> codecPriorities = new HashMap<>();

    public Endpoint()
    {
        instance = this;
    }

    public void libCreate() throws Exception
    {
        if(created)
        {
            throw new Exception("Library already created");
        }
        created = true;
    }

    public Version libVersion()
    {
        Version version = new Version();
        version.full = "2.x stand-in";
        return version;
    }

    public void libInit(EpConfig config) throws Exception
    {
        if(!created)
        {
            throw new Exception("Library not created");
        }
        this.config = config;
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) throws Exception
    {
        if(this.config == null)
        {
            throw new Exception("Library not initialised");
        }
        log("Transport " + type + " on port " + (config.port == 0 ? "any" : config.port));
        return transportCount++;
    }

    public void libStart() throws Exception
    {
        if(transportCount == 0)
        {
            throw new Exception("No transport");
        }
        started = true;
    }

    public AudDevManager audDevManager()
    {
        return audDevManager;
    }

    /**
     * Ends every call: a confirmed one with BYE (200), one still being set up with CANCEL (487).
     */
    public void hangupAllCalls()
    {
        for(Call call : new ArrayList<>(calls))
        {
            call.end(0);
        }
    }

    public void codecSetPriority(String codecId, short priority) throws Exception
    {
        if(codecIndex(codecId) < 0)
        {
            throw new Exception("Codec not found: " + codecId);
        }
        codecPriorities.put(codecId, priority);
    }

    public void delete()
    {
        hangupAllCalls();
        started = false;
        if(instance == this)
        {
            instance = null;
        }
    }

    boolean isStarted()
    {
        return started;
    }

    /**
     * Payload of one audio frame of the codec with the highest priority, for the frame time of the
     * media config: iLBC at 20 ms carries 38 bytes, G.711 160.
     */
    int framePayloadBytes()
    {
        int best = CODECS.length - 1;
        for(int i = 0; i < CODECS.length; i++)
        {
            Short priority = codecPriorities.get(CODECS[i]);
            Short bestPriority = codecPriorities.get(CODECS[best]);
            if(priority != null && (bestPriority == null || priority > bestPriority))
            {
                best = i;
            }
        }
        return CODEC_BIT_RATES[best] / 8 * framePtime() / 1000;
    }

    int framePtime()
    {
        return config != null ? config.medConfig.audioFramePtime : 20;
    }

    private static int codecIndex(String codecId)
    {
        for(int i = 0; i < CODECS.length; i++)
        {
            if(CODECS[i].equals(codecId))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The stack's trace: every SIP message and DTMF digit sent is written here.
     */
    static void log(String message)
    {
        Log.i("pjsua2", message);
    }
}
