package com.lenovo.weather.testing;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.util.Arrays;
import java.util.Map;

/**
 * Waits after each test until no other thread runs the app's code, as a late one would reach the
 * next test's providers, or register one on its own context after Robolectric's reset (which
 * TestEnv.setUp drops). Registered in the pom.
 */
public class JoinAppThreads extends RunListener {

    @Override
    public void testFinished(Description description) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (appCodeRuns() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static boolean appCodeRuns() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() != Thread.currentThread() && Arrays.toString(t.getValue()).contains("com.lenovo.")) {
                return true;
            }
        }
        return false;
    }
}
