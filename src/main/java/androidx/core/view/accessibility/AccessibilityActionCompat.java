/*
 * Wraps Android accessibility actions so code can name them the same way on every API level. A
 * static initializer builds one wrapper per standard action, choosing by SDK version whether to
 * wrap the framework's predefined AccessibilityAction constant or let the constructor build a
 * platform action from the framework id. Only the four scroll wrappers are kept in public fields.
 * The wrapped object is the only state, and equals and hashCode both delegate to it, so wrappers
 * built in different ways compare by the platform action they hold.
 */
package androidx.core.view.accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;
import androidx.core.view.accessibility.AccessibilityViewCommand.MoveAtGranularityArguments;
import androidx.core.view.accessibility.AccessibilityViewCommand.MoveHtmlArguments;
import androidx.core.view.accessibility.AccessibilityViewCommand.MoveWindowArguments;
import androidx.core.view.accessibility.AccessibilityViewCommand.ScrollToPositionArguments;
import androidx.core.view.accessibility.AccessibilityViewCommand.SetProgressArguments;
import androidx.core.view.accessibility.AccessibilityViewCommand.SetSelectionArguments;
import androidx.core.view.accessibility.AccessibilityViewCommand.SetTextArguments;

/**
 * Wraps a platform accessibility action. Equality and hashing depend only on the wrapped platform
 * action.
 */
public final class AccessibilityActionCompat {
	/**
	 * From API 21 this holds a platform action built from the ACTION_SCROLL_FORWARD int, and below
	 * 21 it holds null; the backward field follows the same pattern.
	 */
	public static final AccessibilityActionCompat ACTION_SCROLL_FORWARD;
	public static final AccessibilityActionCompat ACTION_SCROLL_BACKWARD;
	/**
	 * From API 23 this and the scroll-down field wrap the framework's predefined constants, on 21
	 * and 22 they hold actions built from the framework ids, and below 21 they are null, so there
	 * all four scroll fields compare equal to each other.
	 */
	public static final AccessibilityActionCompat ACTION_SCROLL_UP;
	public static final AccessibilityActionCompat ACTION_SCROLL_DOWN;
	/**
	 * Null only below API 21 when the constructor was given no action.
	 */
	public final Object platformAction;

	static {
		// These legacy int constants of AccessibilityNodeInfo are passed as ids with no version
		// check; on API 21 and later each becomes a platform action carrying that int as its id.
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_FOCUS, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CLEAR_FOCUS, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SELECT, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CLEAR_SELECTION, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CLICK, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_LONG_CLICK, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
		// The movement and HTML navigation actions pass the argument class that goes with them,
		// while plain actions such as click pass null.
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY, MoveAtGranularityArguments.class);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY, MoveAtGranularityArguments.class);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT, MoveHtmlArguments.class);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT, MoveHtmlArguments.class);
		// Only these four actions are kept in public fields; the rest are built without being
		// stored.
		ACTION_SCROLL_FORWARD = new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
		ACTION_SCROLL_BACKWARD = new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_COPY, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_PASTE, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CUT, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SET_SELECTION, SetSelectionArguments.class);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_EXPAND, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_COLLAPSE, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_DISMISS, null);
		new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SET_TEXT, SetTextArguments.class);
		// From API 23 the predefined platform constant is wrapped. Below that, the constructor
		// builds an action from the id on API 21 and 22, and leaves it null before 21.
		if (Build.VERSION.SDK_INT >= 23) {
			// Because the action passed here is non-null, the constructor stores it directly and
			// does not read the id.
			new AccessibilityActionCompat(
					AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN, android.R.id.accessibilityActionShowOnScreen, null);
		} else {
			// The AccessibilityAction constant exists only from API 23, so only the framework id
			// is used here.
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionShowOnScreen, null);
		}
		// Same pattern as show-on-screen: wrap the constant on 23 and later, else pass only the
		// id.
		if (Build.VERSION.SDK_INT >= 23) {
			new AccessibilityActionCompat(
					AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION, android.R.id.accessibilityActionScrollToPosition, ScrollToPositionArguments.class);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionScrollToPosition, ScrollToPositionArguments.class);
		}
		// Both branches assign the field, which the language requires so that the static final is
		// definitely assigned exactly once whichever branch runs.
		if (Build.VERSION.SDK_INT >= 23) {
			// Example: on API 23 this wraps the predefined scroll-up constant, and a wrapper later
			// made with a null action and android.R.id.accessibilityActionScrollUp gets a new
			// platform action with that same id, so the two wrappers are equal and hash alike.
			ACTION_SCROLL_UP = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP, android.R.id.accessibilityActionScrollUp, null);
		} else {
			// On API 21 and 22 the constructor turns this id into a platform action; below 21 the
			// field ends up null.
			ACTION_SCROLL_UP = new AccessibilityActionCompat(null, android.R.id.accessibilityActionScrollUp, null);
		}
		if (Build.VERSION.SDK_INT >= 23) {
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT, android.R.id.accessibilityActionScrollLeft, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionScrollLeft, null);
		}
		if (Build.VERSION.SDK_INT >= 23) {
			// The scroll-down field follows the same rule as scroll-up, so its value type depends
			// on the SDK version in the same way.
			ACTION_SCROLL_DOWN = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN, android.R.id.accessibilityActionScrollDown, null);
		} else {
			ACTION_SCROLL_DOWN = new AccessibilityActionCompat(null, android.R.id.accessibilityActionScrollDown, null);
		}
		if (Build.VERSION.SDK_INT >= 23) {
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT, android.R.id.accessibilityActionScrollRight, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionScrollRight, null);
		}
		// Each block's check matches the release that added that constant. Page actions need 29,
		// set progress 24, move window 26, tooltips 28, press-and-hold and IME enter 30, drag
		// actions 32, and text suggestions 33.
		if (Build.VERSION.SDK_INT >= 29) {
			// On API 21 through 28 this takes the else branch and gets an action built from the
			// id, so it still equals a wrapper of the predefined constant made on a newer device
			// only through id comparison.
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP, android.R.id.accessibilityActionPageUp, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionPageUp, null);
		}
		if (Build.VERSION.SDK_INT >= 29) {
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN, android.R.id.accessibilityActionPageDown, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionPageDown, null);
		}
		if (Build.VERSION.SDK_INT >= 29) {
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT, android.R.id.accessibilityActionPageLeft, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionPageLeft, null);
		}
		if (Build.VERSION.SDK_INT >= 29) {
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT, android.R.id.accessibilityActionPageRight, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionPageRight, null);
		}
		if (Build.VERSION.SDK_INT >= 23) {
			new AccessibilityActionCompat(
					AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK, android.R.id.accessibilityActionContextClick, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionContextClick, null);
		}
		// Example: an API 23 device takes the else branch and gets an action built from the
		// set-progress id, while API 24 and later wrap the framework constant.
		if (Build.VERSION.SDK_INT >= 24) {
			new AccessibilityActionCompat(
					AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS, android.R.id.accessibilityActionSetProgress, SetProgressArguments.class);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionSetProgress, SetProgressArguments.class);
		}
		// Move window is wrapped only from 26; on 21 through 25 it is built from the id like the
		// other fallbacks.
		if (Build.VERSION.SDK_INT >= 26) {
			new AccessibilityActionCompat(
					AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW, android.R.id.accessibilityActionMoveWindow, MoveWindowArguments.class);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionMoveWindow, MoveWindowArguments.class);
		}
		if (Build.VERSION.SDK_INT >= 28) {
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP, android.R.id.accessibilityActionShowTooltip, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionShowTooltip, null);
		}
		if (Build.VERSION.SDK_INT >= 28) {
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP, android.R.id.accessibilityActionHideTooltip, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionHideTooltip, null);
		}
		if (Build.VERSION.SDK_INT >= 30) {
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD, android.R.id.accessibilityActionPressAndHold, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionPressAndHold, null);
		}
		if (Build.VERSION.SDK_INT >= 30) {
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER, android.R.id.accessibilityActionImeEnter, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionImeEnter, null);
		}
		// The three drag actions share the same threshold, so on any one device either all three
		// wrap constants or all three are built from ids.
		if (Build.VERSION.SDK_INT >= 32) {
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START, android.R.id.accessibilityActionDragStart, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionDragStart, null);
		}
		if (Build.VERSION.SDK_INT >= 32) {
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP, android.R.id.accessibilityActionDragDrop, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionDragDrop, null);
		}
		if (Build.VERSION.SDK_INT >= 32) {
			new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL, android.R.id.accessibilityActionDragCancel, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionDragCancel, null);
		}
		if (Build.VERSION.SDK_INT >= 33) {
			new AccessibilityActionCompat(
					AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS, android.R.id.accessibilityActionShowTextSuggestions, null);
		} else {
			new AccessibilityActionCompat(null, android.R.id.accessibilityActionShowTextSuggestions, null);
		}
	}

	/**
	 * On API 21 and later a null action becomes a new platform action carrying actionId and no
	 * label. Below 21 the given action is stored as is.
	 */
	public AccessibilityActionCompat(Object action, int actionId, Class<?> argumentsClass) {
		// Without a platform action, build one from the id
		if (Build.VERSION.SDK_INT >= 21 && action == null) {
			// Platform actions compare by id, so wrappers built from the same id are equal.
			this.platformAction = new AccessibilityNodeInfo.AccessibilityAction(actionId, null);
		} else {
			// Reached below API 21 for any input, and on 21 and later only when a non-null action
			// was given; that object is stored without being wrapped further.
			this.platformAction = action;
		}
	}

	/**
	 * Equality relies on the wrapped object's own equals, which on API 21 and later is the
	 * platform action's id-based comparison.
	 */
	@Override
	public final boolean equals(Object other) {
		// Only platformAction decides equality. Below API 21, where every action passed in is
		// null, any two wrappers are equal regardless of id.
		if (other == null) {
			// A null argument is never equal, even when this wrapper's own action is null.
			return false;
		}
		if (!(other instanceof AccessibilityActionCompat)) {
			// Objects of any other type are never equal, even if they wrap the same platform
			// action.
			return false;
		}
		// The cast cannot fail because the instanceof check above rejected every other type.
		Object otherAction = ((AccessibilityActionCompat) other).platformAction;
		Object action = this.platformAction;
		// A null action equals only another null action.
		if (action == null) {
			if (otherAction != null) {
				return false;
			}
		} else if (!action.equals(otherAction)) {
			// Delegates to the platform action's equals, so two wrappers holding different action
			// objects with the same id still compare equal.
			return false;
		}
		// Reached when both actions are null or the wrapped actions reported equality.
		return true;
	}

	/**
	 * Kept consistent with equals: wrappers that equals treats as equal return the same hash, so
	 * they behave as one key in hash-based collections.
	 */
	@Override
	public final int hashCode() {
		Object action = this.platformAction;
		// Null hashes to 0, consistent with null actions being equal to each other.
		if (action != null) {
			// Uses the platform action's hash, which agrees with its id-based equality.
			return action.hashCode();
		}
		// Every wrapper with a null action hashes to the same value, matching equals, which treats
		// all such wrappers as equal.
		return 0;
	}
}
