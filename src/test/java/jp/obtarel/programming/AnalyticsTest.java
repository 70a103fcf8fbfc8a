/*
 * Calls GameActivity's crash-log helpers and then reads the FirebaseCrashlytics instance's public
 * lines and keys fields to see each value arrive unchanged.
 */
package jp.obtarel.programming;

import static org.junit.Assert.assertEquals;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void crashLogLinesAndKeysReachTheCrashReports() throws Exception {
        GameActivity game = AppHarness.startActivity();
        game.crashlyticsLog("scene: lesson 3");
        game.crashlyticsSetString("user", "hana");
        game.crashlyticsSetInt("level", 3);

        FirebaseCrashlytics reports = FirebaseCrashlytics.getInstance();
        List<String> lines = reports.lines;
        // Only the last line is checked, because startup may already have logged lines of its own.
        assertEquals("scene: lesson 3", lines.get(lines.size() - 1));
        assertEquals("hana", reports.keys.get("user"));
        // setInt keeps a number, so the key compares equal to 3 and not to "3".
        assertEquals(3, reports.keys.get("level"));
    }
}
