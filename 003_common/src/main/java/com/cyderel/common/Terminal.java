package com.cyderel.common;

import java.io.PrintStream;

/**
 * Writes start-up and failure messages to the console, normal output on stdout and errors on
 * stderr.
 */
public class Terminal {

    public static final Terminal DEFAULT = new Terminal(System.out, System.err);

    private final PrintStream out;

    private final PrintStream err;

    public Terminal(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    public void println(String message) {
        out.println(message);
    }

    public void errorPrintln(String message) {
        err.println(message);
    }

    public void errorPrint(Throwable t) {
        t.printStackTrace(err);
    }
}
