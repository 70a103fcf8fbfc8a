/*
 * Runs the barcode round trip end to end. ZXing draws a code into a black-and-white PNG, and a
 * system property hands its path to CaptureActivity. The scanner is built from the intent the game
 * started, and its result code and intent are passed back to the game activity. The game then
 * hears onScanBarcode. An EAN-13 comes back as it is, a 12-digit UPC-A comes back as 13 digits
 * with a leading zero, and no picture gives an empty barcode.
 */
package jp.obtarel.programming;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import game.ShadowPlatformFunctions.Command;

@RunWith(RobolectricTestRunner.class)
public class ScanBarcodeTest {
    /** A PNG picture of the code, as the scanner's camera would see it. */
    private static String picture(BarcodeFormat format, String code) throws Exception {
        // 400x160 is the requested size; the width and height are read back from the matrix rather
        // than assumed.
        BitMatrix matrix = new MultiFormatWriter().encode(code, format, 400, 160);
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Row-major pixels: set modules opaque black, all others opaque white.
            for (int x = 0; x < w; x++) pixels[y * w + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        // Named after the code, so each code gets its own file in the cache dir.
        File file = new File(App.get().getCacheDir(), code + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The game asks for a scan; the scanner runs on the picture and answers the game. */
    private static String scan(GameActivity game, String picture) {
        // The property is cleared when there is no picture, so a path left by an earlier scan in
        // the same JVM is not picked up.
        if (picture != null) System.setProperty(CaptureActivity.PICTURE, picture);
        else System.clearProperty(CaptureActivity.PICTURE);
        PlatformFunctions.scanBarcode();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // setup() runs the scanner through its lifecycle on the game's own intent; its result is
        // then forwarded to the game unchanged.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        shadowOf(game).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        List<Command> heard = AppHarness.heard("onScanBarcode");
        return AppHarness.value(heard.get(heard.size() - 1), "barcode");
    }

    @Test
    public void gameHearsTheCodeInThePictureAfterCameraPermission() throws Exception {
        GameActivity game = AppHarness.startActivity();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        assertEquals("4901234567894", scan(game, picture(BarcodeFormat.EAN_13, "4901234567894")));
        // The 12-digit UPC-A is reported as 13 digits with a leading 0.
        assertEquals("0036000291452", scan(game, picture(BarcodeFormat.UPC_A, "036000291452")));
        assertEquals("", scan(game, null));
    }
}
