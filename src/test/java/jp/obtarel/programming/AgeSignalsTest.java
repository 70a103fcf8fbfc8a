package jp.obtarel.programming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import game.ShadowPlatformFunctions.Command;

@RunWith(RobolectricTestRunner.class)
public class AgeSignalsTest {
    /**
     * Targets GameActivity explicitly, so the link arrives the way it would once Android has
     * resolved it to this activity.
     */
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), GameActivity.class);
    }

    @After
    public void tearDown() {
        AgeSignalsManager.setAnswer(AgeSignalsException.API_NOT_AVAILABLE, null, null, null);
    }

    @Test
    public void gameHearsTheSignalThatPlayGives() throws Exception {
        // With no error and the values 1, 13 and 15, the command should carry them as the strings
        // "1", "13" and "15" and an empty error.
        AgeSignalsManager.setAnswer(null, 1, 13, 15);
        AppHarness.startActivity();
        // get(0) is this launch's signal, because AppHarness.startActivity clears earlier commands
        // before starting.
        Command signal = AppHarness.heard("onAgeSignals").get(0);
        assertEquals("1", AppHarness.value(signal, "status"));
        assertEquals("13", AppHarness.value(signal, "ageLower"));
        assertEquals("15", AppHarness.value(signal, "ageUpper"));
        assertEquals("", AppHarness.value(signal, "error"));
    }

    @Test
    public void gameHearsTheAgeSignalsAtEachStartAndOnItsLinkOnly() throws Exception {
        AppHarness.startActivity();
        List<Command> signals = AppHarness.heard("onAgeSignals");
        assertEquals(1, signals.size());
        // Play can't serve here: no signal, API_NOT_AVAILABLE
        assertEquals("", AppHarness.value(signals.get(0), "status"));
        // With no status, the error field carries "-1".
        assertEquals("-1", AppHarness.value(signals.get(0), "error"));

        AppHarness.start(view("programming://agesignals"));
        // The agesignals link asks again, so this launch (after the start's clear) holds the first
        // signal plus the one for the link, and it is not forwarded as a custom URL.
        assertEquals(2, AppHarness.heard("onAgeSignals").size());
        assertTrue(AppHarness.heard("onCustomUrlScheme").isEmpty());

        AppHarness.start(view("programming://lesson/open?id=3"));
        // Only the launch's own signal remains, which shows this start cleared the earlier ones
        // and an ordinary link adds none.
        assertEquals(1, AppHarness.heard("onAgeSignals").size());
        List<Command> links = AppHarness.heard("onCustomUrlScheme");
        assertEquals(1, links.size());
        assertEquals("programming://lesson/open?id=3", AppHarness.value(links.get(0), "url"));
    }
}
