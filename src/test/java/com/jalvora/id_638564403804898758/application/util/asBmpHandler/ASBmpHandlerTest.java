/*
 * Tests ASBmpHandler's builder and static reader against files placed in the context's private
 * directory named by APP. The tests expect an image URL ending in blue.png to be stored as
 * blue.png.png, so the helpers can preload a decodable noise PNG or bytes that fail to decode
 * under exactly the name the handler will look for. One test waits for a download made with no
 * view, one places a height-fitted image in an APSImageView, and one reads a broken file back
 * directly.
 */
package com.jalvora.id_638564403804898758.application.util.asBmpHandler;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.Units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image loader in the ways no module uses today: without a view, fitted to a height, and read
 * back as a small bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class ASBmpHandlerTest {

    private static final String APP = "638564403804898758";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resolves a name inside the private directory that the handler reads and writes for APP.
     */
    private File stored(String name) {
        return new File(context.getDir(APP, Context.MODE_PRIVATE), name);
    }

    /**
     * Fills every pixel from a Random seeded with 1, so the stored PNG is identical on every run.
     */
    private void storeNoise(String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(image, "png", stored(name));
    }

    /** Stores bytes that are no image; as on a device, decoding them gives null. */
    private void storeBroken(String name) throws Exception {
        // With this switch left on, Robolectric's decoder would produce a bitmap even from these
        // 2048 'x' bytes.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        byte[] bytes = new byte[2048];
        Arrays.fill(bytes, (byte) 'x');
        Files.write(stored(name).toPath(), bytes);
    }

    @Test
    public void withoutViewOrListenerTheImageIsOnlyStored() throws Exception {
        AppTestSupport.server();
        final File blue = stored("blue.png.png");
        // Neither intoImageView nor a listener is given; build() must still fetch and store the
        // file, which the wait below checks.
        new ASBmpHandler.Builder(context, APP).withUrl("http://localhost:18080/img/blue.png").build();
        AppTestSupport.waitFor("the download", () -> blue.exists());
        // Now stored, the file goes to the listener at once.
        new ASBmpHandler.Builder(context, APP).withUrl("http://localhost:18080/img/blue.png").build();
    }

    @Test
    public void fitHeightSamplesATallImageByItsHeightAndSkipsAFileThatDoesNotDecode() throws Exception {
        // 300 dp in pixels. The stored image is target wide and 3 * target + 100 tall; at a
        // density of 1 that is 300 by 1000.
        int target = Units.dpToPx(context, 300);
        storeNoise("tall.png.png", target, 3 * target + 100);
        storeBroken("broken.png.png");
        // AsyncTask work then runs on the calling thread, so decoding happens inside build() and
        // idling the main looper delivers the result to the view.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        APSImageView view = new APSImageView(context);
        new ASBmpHandler.Builder(context, APP).withUrl("http://localhost:18080/img/tall.png").intoImageView(view)
                .setImageScaling(ASBMP.FIT_HEIGHT).withDimensions(300).build();
        shadowOf(Looper.getMainLooper()).idle();
        int height = ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight();
        // Any sampled height from the target up to, but not including, twice the target passes;
        // halving 1000 gives 500, which lies in 300 to 599, while the unsampled 1000 would fail.
        assertTrue("height " + height, height >= target && height < 2 * target);

        // The broken file decodes to null; this call only has to finish without throwing.
        new ASBmpHandler.Builder(context, APP).withUrl("http://localhost:18080/img/broken.png").intoImageView(new APSImageView(context))
                .setImageScaling(ASBMP.FIT_HEIGHT).withDimensions(300).build();
    }

    @Test
    public void aStoredFileThatDoesNotDecodeGivesNoSmallBitmap() throws Exception {
        storeBroken("broken.png.png");
        // The URL maps to broken.png.png, and the failed decode must give null rather than a
        // bitmap.
        assertNull(ASBmpHandler.getBitmapLocallyFromFile(context, "http://localhost:18080/img/broken.png", APP));
    }
}
