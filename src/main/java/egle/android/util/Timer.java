/*
 * A repeating or one-shot timer built on a Handler, firing on that handler's looper thread. start
 * posts a delayed message tagged with a per-start id, and handleMessage calls the listener and,
 * unless single-shot, posts the same id again. stop clears the active flag and removes pending
 * messages with the current id. Because the id changes on every start, a message left over from an
 * earlier start no longer matches and is ignored.
 */
package egle.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class Timer extends Handler
{
    public interface OnTimeoutListener
    {
        public void onTimeout (Timer timer);
    }

    private OnTimeoutListener onTimeoutListener = null;
    private boolean active = false;
    private long interval = 0;
    private boolean singleShot = false;
    /**
     * Used as the message what. It is incremented by each start, so stale messages can be told
     * apart.
     */
    private int timerId = 0;

    public Timer ()
    {
        super();
    }

    public Timer (Looper looper)
    {
        super(looper);
    }

    public Timer (OnTimeoutListener listener)
    {
        this.onTimeoutListener = listener;
    }

    public Timer (Looper looper, OnTimeoutListener listener)
    {
        super(looper);
        this.onTimeoutListener = listener;
    }

    public OnTimeoutListener getOnTimeoutListener ()
    {
        return this.onTimeoutListener;
    }

    public void setOnTimeoutListener (OnTimeoutListener listener)
    {
        this.onTimeoutListener = listener;
    }

    public boolean isActive ()
    {
        return this.active;
    }

    public long getInterval ()
    {
        return this.interval;
    }

    public void setInterval (long msecs)
    {
        // A negative interval is ignored and the previous value is kept.
        if (msecs < 0)
        {
            return;
        }
        this.interval = msecs;
    }

    public boolean isSingleShot ()
    {
        return this.singleShot;
    }

    public void setSingleShot (boolean enabled)
    {
        this.singleShot = enabled;
    }

    public void start ()
    {
        this.timerId++;
        this.active = true;
        this.sendEmptyMessageDelayed(this.timerId, this.interval);
    }

    public void start (long msecs)
    {
        if (msecs < 0)
        {
            return;
        }
        this.interval = msecs;
        this.start();
    }

    public void stop ()
    {
        this.active = false;
        this.removeMessages(this.timerId);
    }

    @Override
    public void handleMessage (Message msg)
    {
        // Drops a message that is delivered after stop.
        if (!this.active)
        {
            return;
        }
        if (msg.what == this.timerId)
        {
            if (this.onTimeoutListener != null)
            {
                this.onTimeoutListener.onTimeout(this);
            }
            if (this.singleShot)
            {
                this.stop();
            }
            else
            {
                // The next tick is scheduled only after the listener returns. With a 500 ms
                // interval, ticks are 500 ms plus the listener's running time apart.
                this.sendEmptyMessageDelayed(this.timerId, this.interval);
            }
        }
    }
}
