package net.ia.iawriter.x.utilities;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/*
 * A serial executor that limits the number of tasks in the queue to
 * avoid excessive memory usage if tasks are added faster than they
 * are executed. This is useful for example if tasks are queued based
 * on UI events because in this case we can simply drop some tasks if
 * they are backing up and the user will probably not notice.
 */
public class ForgetfulFIFOExecutor implements Executor {

    public static final int MAX_TASKS = 150;
    public static final Executor FIFO_EXECUTOR = new ForgetfulFIFOExecutor();

    Runnable mActive;
    final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();

    @Override
    public synchronized void execute(final Runnable r) {
        // When 150 tasks are waiting, the one at the head, the oldest, is dropped.
        if (mTasks.size() >= MAX_TASKS)
            mTasks.pollFirst();

        // New tasks go to the tail and poll() takes from the head, so the oldest waiting task runs
        // next.
        mTasks.offerLast(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    // Runs in finally so the chain goes on even when a task throws; only one task
                    // runs at a time.
                    scheduleNext();
                }
            }
        });

        // Start only when idle; otherwise the running task schedules the next one.
        if (mActive == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((mActive = mTasks.poll()) != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(mActive);
        }
    }

}
