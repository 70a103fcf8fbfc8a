/*
 * Stand-in for AndroidX core's AccessibilityViewCommand.ScrollToPositionArguments, the arguments type
 * AccessibilityActionCompat names for its action (only the class is used).
 */
package app.compat;

public final class ScrollToPositionArguments {
}
