/*
 * Stand-in for the image loader's request data: what a RequestCreator will load, and how urgently.
 */
package imagedata;

import android.net.Uri;

public class RequestData {
    public Uri uri;
    public int priority;

    public RequestData(Uri uri) {
        this.uri = uri;
    }
}
