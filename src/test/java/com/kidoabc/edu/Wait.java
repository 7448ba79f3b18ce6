package com.kidoabc.edu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helpers: run the paused main looper until something holds, and record the calls made on
 * an interface.
 */
public final class Wait {
    private Wait() {
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        until(what, 10000, condition);
    }

    public static void until(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pump();
        }
    }

    /** Runs the main looper for about the given time. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            pump();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets 10 ms pass on the main looper's clock too, so that delayed retries run as they would. */
    private static void pump() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
    }

    /**
     * Records every call on the proxy it makes, as the method name and its arguments.
     */
    public static class Recorder implements InvocationHandler {
        public final List<Object[]> calls = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public <T> T as(Class<?>... types) {
            return (T) Proxy.newProxyInstance(Recorder.class.getClassLoader(), types, this);
        }

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Recorder";
            }
            Object[] call = new Object[(args == null ? 0 : args.length) + 1];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            calls.add(call);
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }

        /** The calls of the named method, oldest first. */
        public synchronized List<Object[]> of(String name) {
            List<Object[]> found = new ArrayList<>();
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    found.add(call);
                }
            }
            return found;
        }

        public synchronized Object[] last(String name) {
            List<Object[]> found = of(name);
            return found.isEmpty() ? null : found.get(found.size() - 1);
        }
    }
}
