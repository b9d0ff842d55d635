package com.google.devtools.build.android.desugar.runtime;

/**
 * Stand-in for the desugar runtime that Android's build tools bundle with desugared code; no
 * registry serves it. Only the member this project calls: it prints the stack trace, as
 * Throwable.printStackTrace does on the platforms that need no desugaring.
 */
public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
