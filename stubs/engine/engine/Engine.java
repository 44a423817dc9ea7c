/*
 * Stand-in for the game's native engine (libc++_shared and libMaddenSocialNeon/NonNeon), which is
 * not in this source and can't be had. Robolectric shadows (the Shadow* classes beside this one,
 * listed in robolectric.properties) implement every native method of the project's classes: each
 * records its call and arguments, in order, in this one journal.
 */
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Engine {
    /** One native call: the method's name and its arguments. */
    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            String list = Arrays.deepToString(args);
            return name + "(" + list.substring(1, list.length() - 1) + ")";
        }
    }

    public static final List<Call> journal = new ArrayList<Call>();

    // The engine's yes/no answers; a test may set them.
    public static boolean inHomeMenu = false;
    public static boolean backPressedMadden = false;

    public static synchronized void record(String name, Object... args) {
        journal.add(new Call(name, args));
    }

    /** The calls of the given name, in order. */
    public static synchronized List<Call> calls(String name) {
        List<Call> calls = new ArrayList<Call>();
        for (Call call : journal) {
            if (call.name.equals(name)) {
                calls.add(call);
            }
        }
        return calls;
    }

    /** The names of all calls, in order. */
    public static synchronized List<String> names() {
        List<String> names = new ArrayList<String>();
        for (Call call : journal) {
            names.add(call.name);
        }
        return names;
    }

    public static synchronized void reset() {
        journal.clear();
        inHomeMenu = false;
        backPressedMadden = false;
    }
}
