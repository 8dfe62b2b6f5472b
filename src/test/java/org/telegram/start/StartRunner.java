package org.telegram.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

/** The README's start command: runs the program's start under Robolectric and prints what it shows. */
public class StartRunner {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.aClass(StartScreen.class));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
