package egle.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * View that displays shutter hiding particular part of underlay
 * widget's area.
 */
public class ShutterView extends View
{
    public static final int RADIUS_DEFAULT = 48;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The center is stored as a fraction of the view size, with 0.5 meaning the middle, so it
     * keeps its relative place when the view resizes.
     */
    private float canonicalX = 0.5f;
    private float canonicalY = 0.5f;
    /**
     * The radius is in pixels, unlike the center. It starts at 48 dp, which is 96 px at density 2.
     */
    private float radius;
    private float minimumRadius = 0;

    /** 
     * This constructor is used by the layout editor to instantiate the
     * view, specifying the background and default settings.
     * {@inheritDoc} 
     */
    public ShutterView (Context context)
    {
        super(context);
        this.init(context);
    }

    /** 
     * Constructor used by the layout editor to instantiate the view,
     * specifying all of the layout attributes.
     * {@inheritDoc} 
     */
    public ShutterView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.init(context);
    }

    /** 
     * Constructor used by the layout editor to instantiate the view,
     * specifying layout attributes and a theme's default style.
     * {@inheritDoc} 
     */
    public ShutterView (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.init(context);
    }

    /**
     * Returns X coordinate of the shutter circle center.
     * @return X coordinate of shutter center
     */
    public int getShutterCenterX()
    {
        // The fraction times the current width, truncated; 0.5 of a 301 px width gives 150.
        return (int)(this.canonicalX*this.getWidth());
    }

    /**
     * Returns Y coordinate of the shutter circle center.
     * @return Y coordinate of shutter center
     */
    public int getShutterCenterY()
    {
        return (int)(this.canonicalY*this.getHeight());
    }

    /**
     * Returns radius of shutter.
     * @return shutter radius.
     */
    public int getShutterRadius ()
    {
        return (int)this.radius;
    }
    
    public int getMinimumShutterRadius ()
    {
        return (int)this.minimumRadius;
    }
    
    /**
     * Sets minimum radius to which shutter can be shrinked.
     * @param radius minimum radius
     */
    public void setMinimumShutterRadius (int radius)
    {
        // Zero or a negative value disables the minimum. The current radius is not clamped until
        // the next pinch.
        if (radius > 0)
        {
            this.minimumRadius = radius;
        }
        else
        {
            this.minimumRadius = 0;
        }
        this.invalidate();
    }

    /**
     * Sets transparency of shutter. The value of 0 specifies fully
     * transparent shutter and the value of 255 specifies fully opaque
     * shutter.
     * @param alpha shutter transparency
     */
    public void setTintAlpha (int alpha)
    {
        // Clamped to 0..255. The tint is always black and only its opacity changes.
        if (alpha > 255)
        {
            alpha = 255;
        }
        else
        if (alpha < 0)
        {
            alpha = 0;
        }
        this.paint.setColor(Color.argb(alpha, 0, 0, 0));
        this.invalidate();
    }
    
    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        // The scale detector sees every event first. Scrolling is skipped during a pinch, so the
        // circle does not move while it is resized. Returning true keeps the rest of the gesture
        // coming to this view.
        this.scaleGestureDetector.onTouchEvent(event);
        if (!this.scaleGestureDetector.isInProgress())
        {
            this.gestureDetector.onTouchEvent(event);
        }
        return true;
    }
    
    @Override
    protected void onDraw (Canvas canvas)
    {
        if (canvas.isOpaque())
        {
            // 4 = layer with alpha channel
            canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), 255, 4);
        }
        canvas.drawPath(this.path, this.paint);
    }

    @Override
    protected void onSizeChanged (int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        if (newWidth != oldWidth || newHeight != oldHeight)
        {
            // Rebuilds the circle at the same relative center; the radius keeps its pixel size.
            int cx = (int)(this.canonicalX*newWidth);
            int cy = (int)(this.canonicalY*newHeight);
            this.path.reset();
            this.path.addCircle(cx, cy, this.radius, Path.Direction.CW);
        }
    }

    @SuppressLint("InlinedApi")
    private void init (Context context)
    {
        this.scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        this.gestureDetector = new GestureDetector(context, new GestureListener());
        this.radius = context.getResources().getDisplayMetrics().density*RADIUS_DEFAULT;
        // Half-transparent black: alpha 0x80 is 128 of 255.
        this.paint.setColor(0x80000000);
        // The inverse fill tints everything outside the circle and leaves the circle as an
        // untinted hole.
        this.path.setFillType(Path.FillType.INVERSE_WINDING);
        // Reflection lets this run on platforms without setLayerType. On those platforms the
        // lookup throws and the exception is ignored.
        try
        {
            // instruct View to use software rendering on newer versions
            View.class.getMethod("setLayerType", int.class, Paint.class).invoke(this, View.LAYER_TYPE_SOFTWARE, this.paint);
        }
        catch (Exception e)
        {
            // do nothing on systems that do not support layer types
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            int width = ShutterView.this.getWidth();
            int height = ShutterView.this.getHeight();
            float newCx = ShutterView.this.canonicalX*width;
            float newCy = ShutterView.this.canonicalY*height;
            // distanceX is the last position minus the new one, so subtracting it moves the center
            // with the finger.
            float cx = newCx-distanceX;
            float cy = newCy-distanceY;
            // Each axis moves only if the circle stays strictly inside the view on that axis;
            // otherwise that axis keeps its old value. With width 400 and radius 96, cx must stay
            // within (96, 304).
            if (cx-ShutterView.this.radius > 0.0) 
            {
                if (cx+ShutterView.this.radius < width)
                {
                    newCx = cx;
                }
            }
            if (cy-ShutterView.this.radius > 0.0) 
            {
                if (cy+ShutterView.this.radius < height)
                {
                    newCy = cy;
                }
            }
            ShutterView.this.canonicalX = newCx/width;
            ShutterView.this.canonicalY = newCy/height;
            ShutterView.this.path.reset();
            ShutterView.this.path.addCircle(newCx, newCy, ShutterView.this.radius, Path.Direction.CW);
            ShutterView.this.invalidate();
            return true;
        }
    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale (ScaleGestureDetector detector)
        {
            int width = ShutterView.this.getWidth();
            int height = ShutterView.this.getHeight();
            float cx = ShutterView.this.canonicalX*width;
            float cy = ShutterView.this.canonicalY*height;
            // The factor compounds on the float radius across scale events.
            ShutterView.this.radius *= detector.getScaleFactor();
            // Caps the radius at the distance to the nearest edge. A 400x300 view centered at
            // (200,150) caps it at 150.
            float minRadius = cy < cx ? cy : cx;
            float dx = width-cx;
            if (dx < minRadius)
            {
                minRadius = dx;
            }
            float dy = height-cy;
            if (dy < minRadius)
            {
                minRadius = dy;
            }
            if (ShutterView.this.radius > minRadius)
            {
                ShutterView.this.radius = (int)minRadius;
            }
            // This is applied after the edge cap, so the minimum wins and the circle may then
            // cross an edge.
            if (ShutterView.this.radius < ShutterView.this.minimumRadius) 
            {
                ShutterView.this.radius = ShutterView.this.minimumRadius;
            }
            ShutterView.this.path.reset();
            ShutterView.this.path.addCircle(cx, cy, ShutterView.this.radius, Path.Direction.CW);
            ShutterView.this.invalidate();
            return true;
        }
    }
}
