package egle.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A view that displays image with rounded corners.
 */
public class RoundedImageView extends ImageView
{
    /**
     * The mask covers everything outside the rounded rectangle through its inverse fill. It is
     * drawn with CLEAR, so the corner pixels become transparent.
     */
    private Path maskPath = new Path();
    private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int cornerRadius = 0;

    /**
     *This constructor is used by the layout editor to instantiate the
     * view, specifying the background and default settings.
     * {@inheritDoc}
     */
    public RoundedImageView (Context context)
    {
        super(context);
        this.init(context);
    }
    
    /**
     * Constructor used by the layout editor to instantiate the view,
     * specifying all of the layout attributes.
     * {@inheritDoc}
     */
    public RoundedImageView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.init(context);
    }
    
    /**
     * Constructor used by the layout editor to instantiate the view,
     * specifying layout attributes and a theme's default style.
     * {@inheritDoc}
     */
    public RoundedImageView (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.init(context);
    }

    /**
     * Returns radius of rounded corners from the center of corner
     * curvature.
     * @return corner radius
     */
    public int getCornerRadius ()
    {
        return this.cornerRadius;
    }

    /**
     * Sets radius of rounded corners. This radius is measured from the center of
     * corner curvature.
     * @param radius corner radius
     */
    public void setCornerRadius (int radius)
    {
        if (this.cornerRadius == radius)
        {
            return;
        }
        // Negative radii clamp to 0, which gives square corners.
        if (radius >= 0)
        {
            this.cornerRadius = radius;
        }
        else
        {
            this.cornerRadius = 0;
        }
        // Before layout the width and height are 0. onSizeChanged rebuilds the path once the real
        // size is known.
        this.createMaskPath(this.getWidth(), this.getHeight());
        this.invalidate();
    }
    
    @Override
    protected void onDraw (Canvas canvas)
    {
        // CLEAR needs an alpha channel to make pixels transparent, so an opaque canvas gets an
        // alpha layer first.
        if(canvas.isOpaque())
        {
            // 4 = layer with alpha channel
            canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), 255, 4);
        }
        super.onDraw(canvas);
        // The mask is drawn after the image so it erases the image's corners. In the reverse order
        // the image would paint over them.
        canvas.drawPath(this.maskPath, this.maskPaint);
    }

    @Override
    protected void onSizeChanged (int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        if (newWidth != oldWidth || newHeight != oldHeight)
        {
            this.createMaskPath(newWidth, newHeight);
        }
    }

    private void createMaskPath (int width, int height)
    {
        this.maskPath.reset();
        // For example, a 100x100 view with radius 10 clears the area outside a quarter circle of
        // radius 10 at each corner.
        this.maskPath.addRoundRect(new RectF(0, 0, width, height), this.cornerRadius, this.cornerRadius, Path.Direction.CW);
    }

    private void init (Context context)
    {
        this.maskPath.setFillType(Path.FillType.INVERSE_WINDING);
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }
}
