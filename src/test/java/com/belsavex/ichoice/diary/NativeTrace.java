/*
 * Swaps System.out for a stream that keeps lines starting with "native " and passes all others
 * through. After each test it restores the stream and clears the health.* properties set through
 * answer. calls can be used from the test thread while other threads are still printing.
 */
package com.belsavex.ichoice.diary;

import org.junit.rules.ExternalResource;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the native stand-in's trace (its "native Class.method(args)" lines on System.out) and sets
 * its health.* answers for one test.
 */
public class NativeTrace extends ExternalResource {
    /**
     * Synchronized because native calls can be printed from other threads while calls iterates.
     */
    private final List<String> m_lines = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> m_answers = new ArrayList<String>();
    private PrintStream m_out;

    @Override
    protected void before() {
        m_out = System.out;
        // Only println(String) is intercepted; other print forms go straight to the console.
        System.setOut(new PrintStream(m_out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("native "))
                    m_lines.add(line.substring("native ".length()));
                else
                    super.println(line);
            }
        });
    }

    @Override
    protected void after() {
        System.setOut(m_out);
        // Clearing each property keeps one test's answers from reaching the next test in the same
        // JVM.
        for (String key : m_answers)
            System.clearProperty(key);
    }

    /** The answer the stand-in gives for this native method until the test ends. */
    public void answer(String method, Object value) {
        m_answers.add("health." + method);
        System.setProperty("health." + method, String.valueOf(value));
    }

    /** Calls whose "Class.method(args)" starts with the prefix, in order. */
    public List<String> calls(String prefix) {
        List<String> found = new ArrayList<String>();
        synchronized (m_lines) {
            for (String line : m_lines) {
                if (line.startsWith(prefix))
                    found.add(line);
            }
        }
        return found;
    }

    /** Waits up to five seconds for a call that other threads make. */
    public List<String> await(String prefix, int nCount) throws InterruptedException {
        // 500 tries of 10 ms make the five seconds; after that it returns what was found, possibly
        // fewer than nCount.
        for (int i = 0; i < 500 && calls(prefix).size() < nCount; i++)
            Thread.sleep(10);
        return calls(prefix);
    }

    public void clear() {
        m_lines.clear();
    }
}
