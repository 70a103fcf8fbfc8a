/*
 * Stand-in for AndroidX core's AccessibilityViewCommand: its arguments types, which
 * AccessibilityActionCompat names for its actions (only the classes are used).
 */
package androidx.core.view.accessibility;

/**
 * Unlike AndroidX, the interface declares no perform method and its argument classes have no
 * getters.
 */
public interface AccessibilityViewCommand {
    final class MoveAtGranularityArguments {
    }

    final class MoveHtmlArguments {
    }

    final class SetSelectionArguments {
    }

    final class SetTextArguments {
    }

    final class ScrollToPositionArguments {
    }

    final class SetProgressArguments {
    }

    final class MoveWindowArguments {
    }
}
