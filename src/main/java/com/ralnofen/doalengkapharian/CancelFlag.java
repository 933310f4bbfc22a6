/*
 * A cancellation flag whose volatile field makes a cancel on one thread visible to isCancelled on
 * another; once set, it is never cleared.
 */
package com.ralnofen.doalengkapharian;

/**
 * A {@link CancelToken} backed by a volatile flag, set from the main thread and read on a worker
 * thread.
 */
public class CancelFlag implements CancelToken {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
