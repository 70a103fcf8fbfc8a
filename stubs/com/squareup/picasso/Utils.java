/*
 * Stand-in for the image library's utilities: one StringBuilder shared by cache keys made on the
 * main thread.
 */
package com.squareup.picasso;

public class Utils {
    public static final StringBuilder MAIN_THREAD_KEY_BUILDER = new StringBuilder();
}
