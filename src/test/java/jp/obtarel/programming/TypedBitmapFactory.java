/*
 * Registers as the Robolectric shadow of BitmapFactory and routes every decodeFile call through
 * decodeStream on the opened file, so decoding and filling in the options happen the same way for
 * a file as for a stream.
 */
package jp.obtarel.programming;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Robolectric's legacy decodeFile leaves outMimeType unset, which Android sets: read the file as a stream. */
@Implements(BitmapFactory.class)
public class TypedBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // A file that cannot be opened or read gives null, the same result Android's
            // decodeFile gives when it cannot decode.
            return null;
        }
    }
}
