/*
 * Repeats a task on the thread of the Handler made here. Each run of runnable calls the task, then
 * posts itself again after interval milliseconds while running is still true. Clearing running
 * therefore ends the loop after the current run.
 */
package com.ralnofen.doalengkapharian;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds while running is set. The caller posts runnable once
 * and sets running; clearing running and removing the callbacks stops it.
 */
public class BlinkController {

    public final Handler handler = new Handler();

    public final Runnable runnable;

    public long interval = 500L;

    public boolean running;

    public BlinkController(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
