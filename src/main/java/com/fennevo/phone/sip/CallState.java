/*
 * Holds a snapshot of one call: the invite state and last status code as raw ints, with helpers
 * that map them to pjsua2 enums, plus the remote URI, durations, the Contact the call was made
 * for, a local id and a nested Stat of per-direction packet, byte, loss and jitter counters. The
 * fields are package-private and have no setters, so only code in this package fills them. Callers
 * elsewhere read them through the getters.
 */
package com.fennevo.phone.sip;

import android.net.Uri;

import androidx.annotation.Nullable;

import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class CallState
{
    /**
     * Raw pjsip invite state value, which getPJSIPInviteState converts to the enum.
     */
    int state;
    Uri remoteUri;
    String lastReason;
    int lastStatusCode;
    int connectDuration;
    int totalDuration;
    /**
     * Not initialized here, so it stays null until package code assigns a Stat.
     */
    CallState.Stat statistics;
    Contact contact;
    String localId;

    public int getState()
    {
        return state;
    }

    @Nullable
    public pjsip_inv_state getPJSIPInviteState()
    {
        try
        {
            // Any exception from the SWIG conversion, such as for a value with no matching
            // constant, becomes a null result instead of propagating, so callers must null-check.
            return pjsip_inv_state.swigToEnum(state);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public Uri getRemoteUri()
    {
        return remoteUri;
    }

    public String getLastReason()
    {
        return lastReason;
    }

    public int getLastStatusCode()
    {
        return lastStatusCode;
    }

    @Nullable
    public pjsip_status_code getLastPJSIPStatusCode()
    {
        try
        {
            // Same conversion for the last SIP status code: an unconvertible value yields null
            // rather than an exception.
            return pjsip_status_code.swigToEnum(lastStatusCode);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public int getConnectDuration()
    {
        return connectDuration;
    }

    public int getTotalDuration()
    {
        return totalDuration;
    }

    public CallState.Stat getStatistics()
    {
        return statistics;
    }

    public Contact getContact()
    {
        return contact;
    }

    public String getLocalId()
    {
        return localId;
    }

    /**
     * Per-call counters split into received (rx) and sent (tx) directions. Loss and jitter have
     * public setters, while byte and packet counts have protected setters, so only this package or
     * subclasses set those.
     */
    public static class Stat
    {
        private long rxPacketLoss;
        private int rxJitterMin;
        private int rxJitterMax;
        private int rxJitterMean;
        private long txPacketLoss;
        private int txJitterMin;
        private int txJitterMax;
        private int txJitterMean;
        private long rxBytes;
        private long rxPackets;
        private long txBytes;
        private long txPackets;

        public long getRxPacketLoss()
        {
            return rxPacketLoss;
        }

        public void setRxPacketLoss(long rxPacketLoss)
        {
            this.rxPacketLoss = rxPacketLoss;
        }

        public int getRxJitterMin()
        {
            return rxJitterMin;
        }

        public void setRxJitterMin(int rxJitterMin)
        {
            this.rxJitterMin = rxJitterMin;
        }

        public int getRxJitterMax()
        {
            return rxJitterMax;
        }

        public void setRxJitterMax(int rxJitterMax)
        {
            this.rxJitterMax = rxJitterMax;
        }

        public int getRxJitterMean()
        {
            return rxJitterMean;
        }

        public void setRxJitterMean(int rxJitterMean)
        {
            this.rxJitterMean = rxJitterMean;
        }

        public long getTxPacketLoss()
        {
            return txPacketLoss;
        }

        public void setTxPacketLoss(long txPacketLoss)
        {
            this.txPacketLoss = txPacketLoss;
        }

        public int getTxJitterMin()
        {
            return txJitterMin;
        }

        public void setTxJitterMin(int txJitterMin)
        {
            this.txJitterMin = txJitterMin;
        }

        public int getTxJitterMax()
        {
            return txJitterMax;
        }

        public void setTxJitterMax(int txJitterMax)
        {
            this.txJitterMax = txJitterMax;
        }

        public int getTxJitterMean()
        {
            return txJitterMean;
        }

        public void setTxJitterMean(int txJitterMean)
        {
            this.txJitterMean = txJitterMean;
        }

        public long getRxBytes()
        {
            return rxBytes;
        }

        protected void setRxBytes(long rxBytes)
        {
            this.rxBytes = rxBytes;
        }

        public long getRxPackets()
        {
            return rxPackets;
        }

        protected void setRxPackets(long rxPackets)
        {
            this.rxPackets = rxPackets;
        }

        public long getTxBytes()
        {
            return txBytes;
        }

        protected void setTxBytes(long txBytes)
        {
            this.txBytes = txBytes;
        }

        public long getTxPackets()
        {
            return txPackets;
        }

        protected void setTxPackets(long txPackets)
        {
            this.txPackets = txPackets;
        }

        /**
         * Estimates header overhead at a fixed 40 bytes per received packet: 250 packets give 250
         * × 40 = 10000 bytes. The 40L literal keeps the product in long arithmetic.
         */
        public long getRxIpHeadersBytes()
        {
            return rxPackets * 40L;
        }

        public long getTxIpHeadersBytes()
        {
            // Same fixed 40-byte estimate applied to sent packets, so 1000 packets give 40000
            // bytes.
            return txPackets * 40L;
        }
    }
}
