/*
 * Stand-in for the game's side of PlatformFunctions.queueCommandJNI, which in the real program is
 * the game in the engine's native library. As a Robolectric shadow it keeps every command that the
 * Java side queues, with its values, in order, and prints each on one line.
 */
package game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obtarel.programming.PlatformFunctions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PlatformFunctions.class)
public class ShadowPlatformFunctions {
    /** One queued command and its values (name, value, name, value, ...), as the game gets them. */
    public static final class Command {
        public final String name;
        public final String[] values;

        Command(String name, String[] values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + " " + Arrays.toString(values);
        }
    }

    public static final List<Command> heard = new ArrayList<>();

    @Implementation
    protected static void queueCommandJNI(String command, String[] values) {
        // a copy: the caller may reuse its array for the next command
        Command c = new Command(command, values == null ? null : values.clone());
        synchronized (heard) {
            heard.add(c);
        }
        System.out.println("game heard: " + c);
    }
}
