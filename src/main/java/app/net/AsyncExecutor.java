package app.net;

import java.util.concurrent.Executor;

/**
 * Runs each task on a thread of its own.
 */
public class AsyncExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        new Thread(command, "MceAsync").start();
    }
}
