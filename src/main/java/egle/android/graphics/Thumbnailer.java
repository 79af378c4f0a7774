/*
 * Decodes an image file in the background into a smaller Bitmap, using a power-of-two sample size
 * chosen against the inside bound. A bounds-only pass reads the image size, a loop picks the
 * sample, and a second pass decodes the pixels in the preferred config. When orientation is
 * enabled, the file's EXIF orientation tag picks a rotate or mirror matrix, and the transformed
 * copy replaces the decoded bitmap. Failures along the way yield null instead of throwing.
 */
package egle.android.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import egle.android.util.ResultAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

public class Thumbnailer extends ResultAsyncTask<Bitmap>
{
	private File file;
	/**
	 * Pixel bound for both width and height; the constructors reject values below 1.
	 */
	private int inside;
	private boolean orientationEnabled = false;
	/**
	 * RGB_565 stores 16 bits per pixel with no alpha, half the memory of ARGB_8888.
	 */
	private Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;

	public Thumbnailer( final File file, final int inside, final OnResultListener<Bitmap> listener )
	{
		super( listener );
		if ( file == null || inside < 1 )
		{
			throw new InvalidParameterException();
		}
		this.file = file;
		this.inside = inside;
	}

	public Thumbnailer( final String path, final int inside, final OnResultListener<Bitmap> listener )
	{
		super( listener );
		if ( path == null || inside < 1 )
		{
			throw new InvalidParameterException();
		}
		this.file = new File( path );
		this.inside = inside;
	}

	public boolean isOrientationEnabled()
	{
		return orientationEnabled;
	}

	public void setOrientationEnabled( final boolean enabled )
	{
		orientationEnabled = enabled;
	}

	public Bitmap.Config getPreferredConfig()
	{
		return preferredConfig;
	}

	public void setPreferredConfig( final Bitmap.Config config )
	{
		preferredConfig = config;
	}

	@Override
	protected Bitmap doInBackground( final Void... params )
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds the decoder only fills outWidth and outHeight and allocates no
		// pixels.
		opts.inJustDecodeBounds = true;

		try ( final FileInputStream in = new FileInputStream( file ) )
		{
			BitmapFactory.decodeStream( in, null, opts );
		}
		catch ( final IOException e )
		{
			return null;
		}

		// A size of zero or less means the stream could not be read as an image.
		if ( opts.outWidth <= 0 || opts.outHeight <= 0 )
		{
			return null;
		}

		int width = opts.outWidth;
		int height = opts.outHeight;
		int scale = 1;
		// Doubles the sample until both dimensions fit. For 4000x3000 with inside 500, scale goes
		// 2 (2000x1500), 4 (1000x750), then 8 (500x375), where the loop stops; the step back below
		// then decodes at 4, about 1000x750. An image that already fits keeps scale 1.
		while ( width > inside || height > inside )
		{
			scale <<= 1;
			width = (int) ( (float) opts.outWidth / scale );
			height = (int) ( (float) opts.outHeight / scale );
		}

		// Step back to the last sample size that did not fit inside the bounds
		if ( scale > 1 )
		{
			scale >>= 1;
		}

		// Fresh options, because the first set still has inJustDecodeBounds turned on.
		opts = new BitmapFactory.Options();
		opts.inPreferredConfig = preferredConfig;
		opts.inPurgeable = true;
		// Reusable 16 KB buffer the decoder uses while reading the stream.
		opts.inTempStorage = new byte[ 16 * 1024 ];
		opts.inSampleSize = scale;

		Bitmap result;

		try ( final FileInputStream in = new FileInputStream( file ) )
		{
			result = BitmapFactory.decodeStream( in, null, opts );
		}
		catch ( final IOException e )
		{
			return null;
		}

		// Orientation is applied only to a bitmap that decoded and only when enabled.
		if ( result == null || !orientationEnabled )
		{
			return result;
		}

		ExifInterface exif = null;
		try
		{
			exif = new ExifInterface( file.getAbsolutePath() );
		}
		catch ( final IOException e )
		{
			// ignore
		}
		if ( exif == null )
		{
			return result;
		}

		Matrix matrix = null;

		// A missing tag reads as ORIENTATION_NORMAL, and each matrix pivots on the bitmap centre.
		// Transpose, transverse, undefined and unknown values leave matrix null, so the bitmap is
		// returned as decoded.
		switch ( exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL ) )
		{
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix = new Matrix();
			matrix.setRotate( 90, (float) result.getWidth() / 2, (float) result.getHeight() / 2 );
			break;

		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix = new Matrix();
			matrix.setRotate( 180, (float) result.getWidth() / 2, (float) result.getHeight() / 2 );
			break;

		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix = new Matrix();
			matrix.setRotate( 270, (float) result.getWidth() / 2, (float) result.getHeight() / 2 );
			break;

		case ExifInterface.ORIENTATION_NORMAL:
			// NOP
			break;

		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix = new Matrix();
			matrix.setScale( -1, 1, (float) result.getWidth() / 2, (float) result.getHeight() / 2 );
			break;

		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix = new Matrix();
			matrix.setScale( 1, -1, (float) result.getWidth() / 2, (float) result.getHeight() / 2 );
			break;

		case ExifInterface.ORIENTATION_TRANSPOSE:
			// NOP
			break;

		case ExifInterface.ORIENTATION_TRANSVERSE:
			// NOP
			break;

		case ExifInterface.ORIENTATION_UNDEFINED:
			// NOP
			break;

		default:
			// NOP
			break;
		}

		if ( matrix != null )
		{
			try
			{
				// Applies the matrix with filtering; for 90 and 270 degrees the copy has width and
				// height swapped.
				final Bitmap rotated = Bitmap.createBitmap( result, 0, 0, result.getWidth(), result.getHeight(),
						matrix, true );

				// createBitmap can hand back the source itself, so the source is recycled only
				// when a new bitmap came back.
				if ( rotated != result )
				{
					result.recycle();
					result = rotated;
				}
			}
			catch ( final OutOfMemoryError e )
			{
				// Running out of memory while building the transformed copy yields null.
				return null;
			}
		}

		return result;
	}
}
