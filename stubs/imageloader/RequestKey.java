/*
 * Stand-in for the image loader's request: the picture's uri and priority.
 */
package imageloader;

import android.net.Uri;

public class RequestKey {
    public final Uri uri;
    public final int priority;

    public RequestKey(Uri uri, int priority) {
        this.uri = uri;
        this.priority = priority;
    }
}
