/*
 * Tests Thumbnailer on JPEG files written during the test: a 400×200 image bounded by 100 comes
 * out 200×100, the source halved so its shorter side meets the bound, and with EXIF rotate-90 the
 * same image comes out 100×200. A path with no file gives null.
 */
package egle.android.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.lorrarex.Host;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailerTest {

    /**
     * Writes a blank RGB JPEG with ImageIO, then sets the EXIF orientation through ExifInterface,
     * which takes the value as a string, and saves it into the file.
     */
    private static File photo(int width, int height, String orientation) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return file;
    }

    private static Bitmap thumbnail(File file, int inside) {
        Thumbnailer thumbnailer = new Thumbnailer(file, inside, null);
        // Orientation must be switched on for the EXIF tag to be applied; Host.result runs the
        // task and returns its bitmap.
        thumbnailer.setOrientationEnabled(true);
        return Host.result(thumbnailer);
    }

    @Test
    public void anImageIsSampledDownAndTurnedAsItsExifSays() throws Exception {
        Bitmap upright = thumbnail(photo(400, 200, Integer.toString(ExifInterface.ORIENTATION_NORMAL)), 100);
        assertEquals(200, upright.getWidth());
        assertEquals(100, upright.getHeight());
        // Rotate-90 swaps the sides: 200×100 becomes 100×200.
        Bitmap turned = thumbnail(photo(400, 200, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90)), 100);
        assertEquals(100, turned.getWidth());
        assertEquals(200, turned.getHeight());
    }

    @Test
    public void aMissingFileGivesNothing() {
        assertNull(thumbnail(new File("/no/such/photo.jpg"), 100));
    }
}
