/*
 * Stand-in for the image loader's callback: told once a picture is shown or could not be loaded.
 */
package imageloader;

public interface Callback {
    void onSuccess();

    void onError(Exception e);
}
