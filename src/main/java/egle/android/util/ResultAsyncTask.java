/*
 * Adapts AsyncTask so callers get progress and the final result through listeners instead of
 * overriding callbacks. A subclass supplies doInBackground; the values it publishes reach
 * onProgressUpdate, and the value it returns reaches onPostExecute. Each of these forwards to its
 * listener only when one is set, so a null listener drops that event.
 */
package egle.android.util;

import android.os.AsyncTask;

public abstract class ResultAsyncTask<Result> extends AsyncTask<Void, Integer, Result>
{
    public interface OnProgressUpdateListener<Result>
    {
        public void onProgressUpdate(ResultAsyncTask<Result> task, Integer progress);
    }

    public interface OnResultListener<Result>
    {
        public void onResult(ResultAsyncTask<Result> task, Result result);
    }

    private OnProgressUpdateListener<Result> onProgressUpdateListener = null;
    private OnResultListener<Result> onResultListener = null;

    public ResultAsyncTask ()
    {
        // Leaves the result listener unset; one can be attached later with setOnResultListener
        // before the task finishes.
        this.onResultListener = null;
    }

    public ResultAsyncTask (OnResultListener<Result> listener)
    {
        this.onResultListener = listener;
    }

    public OnProgressUpdateListener<Result> getOnProgressUpdateListener ()
    {
        return this.onProgressUpdateListener;
    }

    public void setOnProgressUpdateListener (OnProgressUpdateListener<Result> listener)
    {
        this.onProgressUpdateListener = listener;
    }

    public OnResultListener<Result> getOnResultListener ()
    {
        return this.onResultListener;
    }

    public void setOnResultListener (OnResultListener<Result> listener)
    {
        this.onResultListener = listener;
    }

    @Override
    protected void onProgressUpdate (Integer... values)
    {
        // Only the first published value is forwarded, so publishProgress(30, 60) reports 30. A
        // call with no values reports nothing.
        if (values == null || values.length <= 0)
        {
            return;
        }
        if (this.onProgressUpdateListener != null)
        {
            this.onProgressUpdateListener.onProgressUpdate(this, values[0]);
        }
    }

    @Override
    protected void onPostExecute (Result result)
    {
        if (this.onResultListener != null)
        {
            this.onResultListener.onResult(this, result);
        }
    }
}
