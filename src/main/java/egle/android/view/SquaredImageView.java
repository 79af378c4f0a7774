package egle.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Displays a squared view.
 * 
 * <p>Height of this view is measured the same way as its width.
 */
public class SquaredImageView extends ImageView
{
	public SquaredImageView (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.init(context);
    }

    public SquaredImageView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquaredImageView (Context context)
    {
        super(context);
        this.init(context);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        // Passing the width spec for both dimensions measures the height under the same
        // constraints as the width. Under a bound that is not exact each side takes the image's
        // own size, so the height is then set to the measured width, which makes the view square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    private void init (Context context)
    {

    }
}
