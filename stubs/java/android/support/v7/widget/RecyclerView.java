// Stand-in for the support library's RecyclerView (android.support.v7, served by no registry). The
// floating action button library loads it and its OnScrollListener; the app attaches the button to
// no RecyclerView, so this holds a listener and lays out nothing.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup
{
    private OnScrollListener onScrollListener;

    public RecyclerView(Context context)
    {
        super(context);
    }

    public void setOnScrollListener(OnScrollListener listener)
    {
        onScrollListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    }

    public abstract static class OnScrollListener
    {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
        }
    }
}
