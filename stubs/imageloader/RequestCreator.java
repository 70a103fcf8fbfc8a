/*
 * Stand-in for the image loader's request builder: holds the request data for one picture.
 */
package imageloader;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;

import imagedata.RequestData;

public class RequestCreator {
    public static final AtomicInteger nextId = new AtomicInteger();

    public final RequestData data;

    public RequestCreator(ImageLoader loader, Uri uri) {
        data = new RequestData(uri);
    }
}
