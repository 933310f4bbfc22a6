/*
 * The contract for asking a job to stop and for the job to poll that request.
 */
package com.ralnofen.doalengkapharian;

/**
 * Lets one thread ask a long-running job on another thread to stop.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
