/*
 * Stand-in for AndroidX core's AccessibilityViewCommand.SetProgressArguments, the arguments type
 * AccessibilityActionCompat names for its action (only the class is used).
 */
package app.compat;

public final class SetProgressArguments {
}
