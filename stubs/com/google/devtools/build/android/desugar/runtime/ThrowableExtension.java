/*
 * Stand-in for the runtime of Android's desugar build tool, which no reachable registry serves:
 * prints the stack trace.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
