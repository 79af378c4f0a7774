/*
 * Replaces one of Typeface's static default typefaces, chosen by Style, with a font loaded from
 * the app's assets. It does this by writing the static field named by the style's value through
 * reflection.
 */
package egle.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public final class TypefaceUtil
{
	public enum Style
	{
		DEFAULT("DEFAULT"),
		DEFAULT_BOLD("DEFAULT_BOLD"),
		MONOSPACE("MONOSPACE"),
		SANS_SERIF("SANS_SERIF"),
		SERIF("SERIF");
		public final String value;
		private Style(String value)
		{
			this.value = value;
		}
	};
	public static void overrideStyle(Context context, Style style, String assetPath)
	{
		try
		{
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
			Field defaultTypefaceField = Typeface.class.getDeclaredField(style.value);
			defaultTypefaceField.setAccessible(true);
			// A null target writes the static field.
			defaultTypefaceField.set(null, typeface);
		}
		catch (Exception e)
		{
			// If loading or setting fails, the error is logged and the field is left unchanged,
			// since the write is the last step.
			e.printStackTrace();
			Log.e(TypefaceUtil.class.getCanonicalName(), "Can not set custom font " + assetPath + " instead of " + style.value);
		}
	}
}
