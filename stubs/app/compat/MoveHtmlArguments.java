/*
 * Stand-in for AndroidX core's AccessibilityViewCommand.MoveHtmlArguments, the arguments type
 * AccessibilityActionCompat names for its action (only the class is used).
 */
package app.compat;

public final class MoveHtmlArguments {
}
