/*
 * Checks that ImageLoader shows a 48-pixel-wide placeholder at once, then replaces it with the
 * photo decoded at an eighth of its size and turned by its EXIF orientation.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void showsThePlaceholderThenTheImageAtAnEighthTurnedByItsExif() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The EXIF tag asks for a quarter turn, so the 80 x 40 image should come out taller than
        // wide.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        ImageView view = new ImageView(activity);
        view.setTag(photo.getPath());
        ImageLoader loader = new ImageLoader(activity);

        loader.DisplayImage(photo.getPath(), activity, view);
        Bitmap placeholder = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(48, placeholder.getWidth());
        // Up to 500 rounds of 10 ms, about five seconds; idling Robolectric's paused main looper
        // lets work posted to the UI thread reach the view.
        for (int i = 0; i < 500 && ((BitmapDrawable) view.getDrawable()).getBitmap() == placeholder; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        loader.stopThread();

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertNotSame(placeholder, shown);
        // 80 x 40 turned a quarter is 40 x 80, and an eighth of that is 5 x 10.
        assertEquals(5, shown.getWidth());
        assertEquals(10, shown.getHeight());
    }
}
