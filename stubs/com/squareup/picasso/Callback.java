/*
 * Stand-in for the image library's callback: told once a picture is shown or could not be loaded.
 */
package com.squareup.picasso;

public interface Callback {
    void onSuccess();

    void onError(Exception e);
}
