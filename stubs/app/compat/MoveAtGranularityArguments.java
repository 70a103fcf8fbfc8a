/*
 * Stand-in for AndroidX core's AccessibilityViewCommand.MoveAtGranularityArguments, the arguments type
 * AccessibilityActionCompat names for its action (only the class is used).
 */
package app.compat;

public final class MoveAtGranularityArguments {
}
