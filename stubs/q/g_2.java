/*
 * Stand-in for AndroidX FileProvider's path strategy (SimplePathStrategy), under the name
 * PlatformFunctions uses: a the authority, b the roots by name (canonical folders).
 */
package q;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class g_2 {
    public final String a;
    public final Map<String, File> b = new HashMap<>();

    public g_2(String authority) {
        a = authority;
    }
}
