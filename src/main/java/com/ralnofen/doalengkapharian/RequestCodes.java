/*
 * Each call atomically adds one to a shared counter that starts at zero, so the first call answers
 * 1, the second 2.
 */
package com.ralnofen.doalengkapharian;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents built from equal intents do not
 * replace each other.
 */
public final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
