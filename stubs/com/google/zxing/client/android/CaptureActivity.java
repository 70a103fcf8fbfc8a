/*
 * Stand-in for the barcode scanner app's CaptureActivity (ZXing's Barcode Scanner). Its camera is a
 * picture file named by the system property "zxing.capture.picture"; the served zxing core decodes
 * it. A code found answers RESULT_OK with SCAN_RESULT and SCAN_RESULT_FORMAT (zxing's format name);
 * no picture or no code answers RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {
    public static final String PICTURE = "zxing.capture.picture";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The calling intent's SCAN_MODE and SCAN_FORMATS extras are ignored, so every format is
        // tried, whereas the real scanner uses those extras to choose the formats it looks for.
        Result result = decode(System.getProperty(PICTURE));
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent("com.google.zxing.client.android.SCAN");
            data.putExtra("SCAN_RESULT", result.getText());
            data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private static Result decode(String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException e) {
            return null;
        }
    }
}
