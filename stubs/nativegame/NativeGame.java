package nativegame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native (C++) game. Every native method of the Java side reaches it through a
 * Robolectric shadow of its class (robolectric.properties lists them); each call is recorded with
 * its arguments, in order, and printed.
 */
public class NativeGame {
    /** One call that reached the native game: the method's name and its arguments. */
    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    public static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (calls) {
            calls.add(call);
            calls.notifyAll();
        }
        System.out.println("[native game] " + call);
    }

    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static List<Call> calls(String name) {
        List<Call> named = new ArrayList<>();
        for (Call call : calls()) {
            if (call.name.equals(name)) named.add(call);
        }
        return named;
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /** Waits up to timeoutMs for the count-th call of that name (calls from other threads). */
    public static Call await(String name, int count, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        synchronized (calls) {
            while (true) {
                List<Call> named = calls(name);
                if (named.size() >= count) return named.get(count - 1);
                long left = (end - System.nanoTime()) / 1000000L;
                if (left <= 0) return null;
                calls.wait(left);
            }
        }
    }
}
