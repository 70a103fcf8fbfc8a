/*
 * Stand-in for the image loader's key builder: one StringBuilder shared by cache keys made on the
 * main thread.
 */
package imageloader;

public class KeyBuilder {
    public static final StringBuilder mainThreadKeyBuilder = new StringBuilder();
}
