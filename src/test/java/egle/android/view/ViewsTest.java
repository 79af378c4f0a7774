/*
 * Tests custom views and LetterTileDrawable by laying them out at fixed sizes, drawing them onto
 * bitmap canvases and reading what Robolectric's shadow canvas recorded. layout() must run before
 * draw(), because the bitmap takes the view's laid-out width and height. Touch events are passed
 * straight to onTouchEvent as MotionEvents stamped with the current uptime.
 */
package egle.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fennevo.phone.graphics.LetterTileDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import es.lorrarex.Host;
import es.lorrarex.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static void layout(View view, int width, int height) {
        // EXACTLY specs force the measured size to the given numbers, so only a view whose
        // onMeasure overrides a dimension ends up differing from them.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static ShadowCanvas draw(View view) {
        // A bitmap cannot be created with a width or height of zero, so the view has to be laid
        // out first.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // The down time and the event time are the same instant, and the meta state is 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void squaredAndRoundedImageViews() {
        SquaredImageView squared = new SquaredImageView(Host.app());
        layout(squared, 120, 300);
        // Under exact specs of 120 by 300, the height follows the width rather than the 300
        // requested.
        assertEquals(120, squared.getMeasuredHeight());
        // a wide image under a width bound that is not exact
        squared.setImageBitmap(Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888));
        squared.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // Under AT_MOST bounds the 80 by 40 bitmap would measure wider than tall, yet the view
        // still comes out square.
        assertEquals(squared.getMeasuredWidth(), squared.getMeasuredHeight());

        RoundedImageView rounded = new RoundedImageView(Host.app());
        rounded.setImageDrawable(new ColorDrawable(0xFFFF0000));
        rounded.setCornerRadius(-4);
        // A negative radius is stored as 0.
        assertEquals(0, rounded.getCornerRadius());
        rounded.setCornerRadius(12);
        layout(rounded, 100, 100);
        // The red ColorDrawable fills the view, and the mask is the only shape drawn as a path,
        // hence exactly one recorded path paint.
        ShadowCanvas canvas = draw(rounded);
        // the corners are cleared by a mask drawn over the image
        assertEquals(1, canvas.getPathPaintHistoryCount());
        assertTrue(canvas.getDrawnPathPaint(0).getXfermode() instanceof PorterDuffXfermode);
    }

    @Test
    public void theShutterTintsAroundACircleThatFollowsTheFinger() {
        ShutterView shutter = new ShutterView(Host.app());
        layout(shutter, 400, 300);
        // The shutter starts centred, at half of 400 and half of 300.
        assertEquals(200, shutter.getShutterCenterX());
        assertEquals(150, shutter.getShutterCenterY());
        // RADIUS_DEFAULT is in dp; it is converted to pixels by the display density and truncated
        // to an int.
        int radius = (int) (ShutterView.RADIUS_DEFAULT * Host.app().getResources().getDisplayMetrics().density);
        assertEquals(radius, shutter.getShutterRadius());

        shutter.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 150));
        // Moving the finger 50 px right of the centre shifts the circle by 50, to 250.
        shutter.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 150));
        assertEquals(250, shutter.getShutterCenterX());
        // a move that would take the circle past the edge leaves it where it is
        shutter.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 400, 150));
        assertEquals(250, shutter.getShutterCenterX());
        shutter.onTouchEvent(touch(MotionEvent.ACTION_UP, 400, 150));

        // An alpha above 255 is expected to paint the tint fully opaque black, 0xFF000000.
        shutter.setTintAlpha(300);
        ShadowCanvas canvas = draw(shutter);
        assertEquals(0xFF000000, canvas.getDrawnPathPaint(0).getColor());

        // when only the width changes, the hole keeps its relative place
        layout(shutter, 800, 300);
        RectF hole = new RectF();
        draw(shutter).getDrawnPath(0).computeBounds(hole, true);
        // 250 of 400 is 62.5% of the way across, and at 800 wide that is 500.
        assertEquals(500, (int) hole.centerX());
    }

    @Test
    public void letterTilesPickTheirColorFromTheKeyAndDrawTheInitial() {
        LetterTileDrawable tile = new LetterTileDrawable(Host.app().getResources());
        tile.setContactDetails("ana", "lookup-7");
        int[] colors = Host.app().getResources().getIntArray(R.array.letter_tile_colors);
        // The colour is picked from the lookup key's hash, not from the name: the absolute value
        // of the hash modulo the palette length.
        assertEquals(colors[Math.abs("lookup-7".hashCode()) % colors.length], tile.getColor());
        tile.setContactType(LetterTileDrawable.TYPE_VOICEMAIL);
        // A voicemail type overrides that choice with the default tile colour.
        assertEquals(Host.app().getResources().getColor(R.color.letter_tile_default_color), tile.getColor());

        tile.setBounds(0, 0, 90, 90);
        Canvas canvas = new Canvas(Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888));
        tile.draw(canvas);
        // The first letter of the name "ana" is drawn in upper case.
        assertEquals("A", shadowOf(canvas).getDrawnTextEvent(0).text);

        LetterTileDrawable avatar = new LetterTileDrawable(Host.app().getResources());
        avatar.setContactDetails("7 Eleven", null);
        avatar.setBounds(0, 0, 90, 90);
        Canvas avatarCanvas = new Canvas(Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888));
        avatar.draw(avatarCanvas);
        // A name that starts with a digit draws no letter at all.
        assertEquals(0, shadowOf(avatarCanvas).getTextHistoryCount());
    }
}
