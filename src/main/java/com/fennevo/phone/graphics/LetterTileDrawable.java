package com.fennevo.phone.graphics;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fennevo.phone.R;

/**
 * A fancy drawable used to draw a letter tile to use as a default contact image.
 * <p>
 * The class creates the drawable with a text placed in the center of a colored tile. The letter is
 * based on the display name of the contact and the tile color on its identifier.
 * <p>
 * It can also render a default image in case no name is provided to the drawable.
 */
public class LetterTileDrawable extends Drawable {

    /**
     * Paint object used to draw canvas elements.
     * Static to re-use across view instances.
     */
    private static final Paint PAINT = new Paint();
    /**
     * RECT and FIRST_CHAR are scratch buffers shared by every instance and overwritten on each
     * draw, so drawing must stay on one thread.
     */
    private static final Rect RECT = new Rect();
    private static final char[] FIRST_CHAR = new char[1];

    private final String TAG = LetterTileDrawable.class.getSimpleName();

    /**
     * TYPE_DEFAULT has the same value as TYPE_PERSON, so a tile whose type was never set falls
     * back to the person avatar.
     */
    public static final int TYPE_DEFAULT = 1;

    public static final int TYPE_PERSON = 1;

    public static final int TYPE_BUSINESS = 2;

    public static final int TYPE_VOICEMAIL = 3;

    /**
     * These statics are shared by all instances and loaded once, by the first constructor call; a
     * null colors array means nothing has been loaded yet.
     */
    private static TypedArray colors;
    private static int defaultColor;
    private static int tileFontColor;
    private static float letterToTileRatio;

    private static Bitmap defaultPersonAvatar;
    private static Bitmap defaultBusinessAvatar;
    private static Bitmap defaultVoicemailAvatar;

    public LetterTileDrawable(final Resources res) {
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Resources passed to later constructors are ignored once the shared values are loaded.
        if (colors == null) {
            colors = res.obtainTypedArray(R.array.letter_tile_colors);
            defaultColor = res.getColor(R.color.letter_tile_default_color);
            tileFontColor = res.getColor(R.color.letter_tile_font_color);
            // Letter size as a fraction of the tile's smaller side: a 90 px tile at scale 1 gets a
            // text size of about 60 px.
            letterToTileRatio =
                    0.67f;
            defaultPersonAvatar =
                    BitmapFactory.decodeResource(res, R.drawable.ic_person_white_120dp);
            defaultBusinessAvatar =
                    BitmapFactory.decodeResource(res, R.drawable.ic_business_white_120dp);
            defaultVoicemailAvatar =
                    BitmapFactory.decodeResource(res, R.drawable.ic_voicemail_avatar);

            PAINT.setTypeface(Typeface.create(res.getString(R.string.letter_tile_letter_font_family),
                    Typeface.NORMAL));
            PAINT.setTextAlign(Paint.Align.CENTER);
            PAINT.setAntiAlias(true);
        }
    }

    /** Returns the background color that would be assigned to the tile based on the key provided. */
    private int pickColor(final String key) {
        // String.hashCode() implementation is not supposed to change across java versions, so
        // this should guarantee the same key always maps to the same color
        if (TextUtils.isEmpty(key) || contactType == TYPE_VOICEMAIL) {
            return defaultColor;
        }
        // The key's hash picks a slot in the color array, e.g. a hash of 19 with 8 colors picks
        // index 3.
        final int color = Math.abs(key.hashCode()) % colors.length();
        return colors.getColor(color, defaultColor);
    }

    private static Bitmap getBitmapForContactType(final int contactType) {
        switch (contactType) {
            case TYPE_BUSINESS:
                return defaultBusinessAvatar;
            case TYPE_VOICEMAIL:
                return defaultVoicemailAvatar;
            case TYPE_PERSON:
            default:
                return defaultPersonAvatar;
        }
    }

    private static boolean isEnglishLetter(final char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z');
    }

    /**
     * Draw the bitmap at the center of the canvas.
     */
    private void drawBitmap(final Bitmap bitmap, final int width, final int height,
                            final Canvas canvas) {
        // We need to make sure the destination bounds are a square, as we
        // DONT support non square images...
        final Rect destinationBounds = copyBounds();
        // minSize is half the side of the square: 100x60 bounds at scale 0.5 give 15, a 30 px
        // square around the center, then moved by offset times the height.
        final int minSize =
                (int) (scale * Math.min(destinationBounds.width(),
                        destinationBounds.height()) / 2.0f);
        destinationBounds.set(destinationBounds.centerX() - minSize, (int) (destinationBounds
                .centerY() - minSize + (offset * destinationBounds.height())),
                destinationBounds.centerX() + minSize, (int) (destinationBounds.centerY()
                + minSize + (offset * destinationBounds.height())));

        RECT.set(0, 0, width, height);
        // The whole bitmap is scaled into the square, using the filtering and dithering set on the
        // instance paint.
        canvas.drawBitmap(bitmap, RECT, destinationBounds, paint);
    }

    /** Draw the drawable onto the canvas. */
    @Override
    public void draw(final Canvas canvas) {
        final Rect bounds = getBounds();
        // Nothing is drawn while hidden or when the bounds have no area.
        if (!isVisible() || bounds.isEmpty()) {
            return;
        }

        drawLetterTile(canvas);
    }

    private void drawLetterTile(final Canvas canvas) {
        // Draw background color.
        PAINT.setColor(pickColor(identifier));
        // PAINT is shared, so the alpha from this instance's own paint is copied in on every draw.
        PAINT.setAlpha(paint.getAlpha());
        final Rect bounds = getBounds();
        final int minDimension = Math.min(bounds.width(), bounds.height());

        if (circular) {
            // The diameter is the smaller side, so on non-square bounds the circle leaves the
            // corners of the longer side empty.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), minDimension / 2, PAINT);
        } else {
            canvas.drawRect(bounds, PAINT);
        }

        // Only A-Z and a-z get a letter; digits, symbols and other scripts show the avatar for the
        // contact type.
        if (displayName != null && !displayName.isEmpty()
                && isEnglishLetter(displayName.charAt(0))) {
            FIRST_CHAR[0] =
                    Character.toUpperCase(displayName.charAt(0));

            // Draw the letter only if the first character is an english letter

            // Scale text by canvas bounds and user selected scaling factor
            PAINT.setTextSize(scale * letterToTileRatio * minDimension);
            // Text size must be set before measuring; the glyph height is used to place the
            // baseline half a glyph below the center.
            PAINT.getTextBounds(FIRST_CHAR, 0, 1, RECT);
            PAINT.setColor(tileFontColor);

            // Draw the letter in the canvas, vertically shifted up or down by the user-defined
            // offset
            canvas.drawText(FIRST_CHAR, 0, 1, bounds.centerX(),
                    bounds.centerY() + offset * bounds.height() + (RECT.height() / 2), PAINT);
        } else {
            // Draw the default image if there is no letter to be drawn
            final Bitmap bitmap = getBitmapForContactType(contactType);
            drawBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), canvas);
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        paint.setAlpha(alpha);
    }

    public void setScale(final float scale) {
        this.scale = scale;
    }

    public void setOffset(final float offset) {
        // Ensure the offset is within the correct bounds
        if (offset >= -0.5f && offset <= 0.5f) {
            this.offset = offset;
        }
    }

    public void setContactDetails(final String displayName, final String identifier) {
        this.displayName = displayName;
        this.identifier = identifier;
    }

    public void setContactType(final int contactType) {
        this.contactType = contactType;
    }

    public void setCircular(final boolean circular) {
        this.circular = circular;
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /**
     * Same color the tile background is drawn with.
     */
    public int getColor() {
        return pickColor(this.identifier);
    }

    private final Paint paint = new Paint();
    private int contactType = TYPE_DEFAULT;
    /** Scale of the drawable - used to shrink the drawable by a factor during the draw phase. */
    private float scale = 1.0f;
    /**
     * Offset of the image in the vertical direction - used to shift the image up or down before
     * drawing.
     */
    private float offset = 0.0f;
    /**
     * If set to true, we draw a circle for the drawable. If false, we draw a rect.
     */
    private boolean circular = false;

    private String displayName;
    private String identifier;
}
