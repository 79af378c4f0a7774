// Stand-in for the pjsua2 SIP stack (native, served by no registry): a call. The far end rings at
// once and answers a second later; from then on one audio stream flows until either side hangs up.
// Durations and stream counters come from the clock, at one frame per ptime in each direction.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.Locale;

public class Call
{
    private static final long RING_DELAY_MILLIS = 100;
    private static final long ANSWER_DELAY_MILLIS = 1000;
    private static final String DTMF_DIGITS = "0123456789*#ABCDabcd";
    /**
     * RTP packets an RFC 2833 digit takes: 160 ms of event at 20 ms, plus three end packets.
     */
    private static final int DTMF_PACKETS_PER_DIGIT = 11;
    private static final int DTMF_PAYLOAD_BYTES = 4;

    private final Account account;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private int lastStatusCode;
    private String remoteUri;
    private long startMillis;
    private long connectMillis;
    private long endMillis;
    private final AudioMedia audioMedia = new AudioMedia();
    private boolean mediaActive;
    private long mediaStartMillis;
    private long mediaEndMillis;
    private int framePayloadBytes;
    private long dtmfPackets;
    private final ArrayList<Runnable> pending = new ArrayList<>();

    /**
     * callId is ignored, so every Call starts empty as an outgoing call would, whereas pjsua2
     * binds a valid id to an existing incoming call.
     */
    public Call(Account account, int callId)
    {
        this.account = account;
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception
    {
        final Endpoint endpoint = Endpoint.instance;
        if(endpoint == null || !endpoint.isStarted())
        {
            throw new Exception("Library not started");
        }
        if(account == null || account.config == null)
        {
            throw new Exception("Account not created");
        }
        if(state != pjsip_inv_state.PJSIP_INV_STATE_NULL)
        {
            throw new Exception("Call already made");
        }
        if(dstUri == null || !dstUri.matches("sip:[^@\\s]+@[^\\s]+"))
        {
            throw new Exception("Invalid URI: " + dstUri);
        }
        if(prm.opt.audioCount < 1)
        {
            throw new Exception("No media offered");
        }
        if(endpoint.calls.size() >= endpoint.config.uaConfig.maxCalls)
        {
            throw new Exception("Too many calls");
        }
        remoteUri = dstUri;
        startMillis = now();
        endpoint.calls.add(this);
        Endpoint.log(request("INVITE", prm.txOption));
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_status_code.PJSIP_SC_TRYING.swigValue());
        // Every destination rings and answers on these timers, whereas in pjsua2 the states follow
        // the far end's real responses, which may be errors or never arrive.
        schedule(RING_DELAY_MILLIS, new Runnable()
        {
            public void run()
            {
                setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING.swigValue());
            }
        });
        schedule(ANSWER_DELAY_MILLIS, new Runnable()
        {
            public void run()
            {
                setState(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_status_code.PJSIP_SC_OK.swigValue());
                mediaActive = true;
                mediaStartMillis = now();
                framePayloadBytes = endpoint.framePayloadBytes();
                onCallMediaState(new OnCallMediaStateParam());
                Endpoint.log("ACK " + remoteUri);
                connectMillis = now();
                setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK.swigValue());
            }
        });
    }

    /**
     * Ends the call with the status code of prm; 0 (none) means 200 for a confirmed call and 487
     * for one still being set up.
     */
    public void hangup(CallOpParam prm) throws Exception
    {
        if(!end(prm.statusCode != null ? prm.statusCode.swigValue() : 0))
        {
            throw new Exception("Call not active");
        }
    }

    boolean end(int statusCode)
    {
        if(state == pjsip_inv_state.PJSIP_INV_STATE_NULL || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
        {
            return false;
        }
        boolean confirmed = state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
        if(statusCode == 0)
        {
            statusCode = confirmed ? pjsip_status_code.PJSIP_SC_OK.swigValue() : pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.swigValue();
        }
        Endpoint.log(request(confirmed ? "BYE" : "CANCEL", null) + " (" + statusCode + ")");
        release();
        endMillis = now();
        setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, statusCode);
        return true;
    }

    public CallInfo getInfo() throws Exception
    {
        CallInfo info = new CallInfo();
        info.state = state;
        info.remoteUri = remoteUri;
        try
        {
            info.lastStatusCode = pjsip_status_code.swigToEnum(lastStatusCode);
            // The phrase is built from the enum name, so it can differ from the reason phrase the
            // far end sent, which pjsua2 reports.
            info.lastReason = reasonPhrase(info.lastStatusCode);
        }
        catch(IllegalArgumentException e)
        {
            info.lastReason = "";
        }
        long end = endMillis != 0 ? endMillis : now();
        info.connectDuration.sec = connectMillis != 0 ? (int) ((end - connectMillis) / 1000) : 0;
        info.totalDuration.sec = startMillis != 0 ? (int) ((end - startMillis) / 1000) : 0;
        if(mediaStartMillis != 0)
        {
            CallMediaInfo media = new CallMediaInfo();
            media.type = pjmedia_type.PJMEDIA_TYPE_AUDIO;
            media.status = mediaActive ? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE : pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
            info.media.items.add(media);
        }
        return info;
    }

    /**
     * The audio stream's port on the conference bridge, or null when the call has no such stream.
     */
    public Media getMedia(int index)
    {
        return index == 0 && mediaActive ? audioMedia : null;
    }

    public boolean hasMedia()
    {
        return mediaActive;
    }

    public void dialDtmf(String digits) throws Exception
    {
        if(state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || !mediaActive)
        {
            throw new Exception("No active audio stream");
        }
        for(int i = 0; i < digits.length(); i++)
        {
            if(DTMF_DIGITS.indexOf(digits.charAt(i)) < 0)
            {
                throw new Exception("Invalid DTMF digit: " + digits.charAt(i));
            }
        }
        for(int i = 0; i < digits.length(); i++)
        {
            Endpoint.log("DTMF " + digits.charAt(i) + " to " + remoteUri);
            // Digits are only counted for getStreamStat and nothing is transmitted, whereas pjsua2
            // sends them over the audio stream.
            dtmfPackets += DTMF_PACKETS_PER_DIGIT;
        }
    }

    public void sendRequest(CallSendRequestParam prm) throws Exception
    {
        if(state == pjsip_inv_state.PJSIP_INV_STATE_NULL || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
        {
            throw new Exception("Call not active");
        }
        if(prm.method == null || prm.method.length() == 0)
        {
            throw new Exception("No method");
        }
        Endpoint.log(request(prm.method, prm.txOption));
    }

    public void update(CallOpParam prm) throws Exception
    {
        if(state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
        {
            throw new Exception("Call not confirmed");
        }
        Endpoint.log(request("UPDATE", prm.txOption));
    }

    public StreamStat getStreamStat(int index) throws Exception
    {
        if(index != 0 || mediaStartMillis == 0)
        {
            throw new Exception("No stream " + index);
        }
        Endpoint endpoint = Endpoint.instance;
        long end = mediaActive ? now() : mediaEndMillis;
        // Frames come from elapsed time, not from real packets: 10 s at 20 ms gives 500 each way,
        // and two DTMF digits add 22 tx packets and 88 bytes. Loss and jitter stay 0, unlike the
        // measured counters of pjsua2.
        long frames = (end - mediaStartMillis) / (endpoint != null ? endpoint.framePtime() : 20);
        StreamStat stat = new StreamStat();
        stat.rtcp.rxStat.pkt = frames;
        stat.rtcp.rxStat.bytes = frames * framePayloadBytes;
        stat.rtcp.txStat.pkt = frames + dtmfPackets;
        stat.rtcp.txStat.bytes = frames * framePayloadBytes + dtmfPackets * DTMF_PAYLOAD_BYTES;
        return stat;
    }

    public void delete()
    {
        release();
    }

    public void onCallState(OnCallStateParam prm)
    {
    }

    public void onCallMediaState(OnCallMediaStateParam prm)
    {
    }

    /**
     * Cancels what the far end was still to do, stops the stream and frees the call's slot.
     */
    private void release()
    {
        Endpoint endpoint = Endpoint.instance;
        for(Runnable runnable : pending)
        {
            if(endpoint != null)
            {
                endpoint.handler.removeCallbacks(runnable);
            }
        }
        pending.clear();
        if(mediaActive)
        {
            mediaActive = false;
            mediaEndMillis = now();
            if(endpoint != null)
            {
                endpoint.audDevManager.disconnect(audioMedia);
            }
        }
        if(endpoint != null)
        {
            endpoint.calls.remove(this);
        }
    }

    private void setState(pjsip_inv_state state, int statusCode)
    {
        this.state = state;
        this.lastStatusCode = statusCode;
        onCallState(new OnCallStateParam());
    }

    private void schedule(long delayMillis, final Runnable runnable)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                pending.remove(this);
                runnable.run();
            }
        };
        pending.add(task);
        Endpoint.instance.handler.postDelayed(task, delayMillis);
    }

    private String request(String method, SipTxOption txOption)
    {
        StringBuilder sb = new StringBuilder(method).append(' ').append(remoteUri);
        if(txOption != null)
        {
            for(SipHeader header : txOption.headers.items)
            {
                sb.append("\n").append(header.hName).append(": ").append(header.hValue);
            }
            if(txOption.contentType != null && txOption.msgBody != null)
            {
                sb.append("\nContent-Type: ").append(txOption.contentType).append("\n\n").append(txOption.msgBody);
            }
        }
        return sb.toString();
    }

    /**
     * E.g. PJSIP_SC_BUSY_HERE gives "Busy Here".
     */
    private static String reasonPhrase(pjsip_status_code code)
    {
        StringBuilder sb = new StringBuilder();
        for(String word : code.name().substring("PJSIP_SC_".length()).split("_"))
        {
            if(sb.length() > 0)
            {
                sb.append(' ');
            }
            sb.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    private static long now()
    {
        // the clock the app measures calls with
        return System.currentTimeMillis();
    }
}
