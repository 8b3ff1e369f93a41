/*
 * Holds a single process-wide FIFO of pending ActivityTasks on a concurrent queue. When an
 * ExclusiveTask is enqueued, every ExclusiveTask already waiting is removed first, so at most one
 * waits at a time. Other tasks are never dropped. add and post are aliases of enqueue.
 */
package app.util;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TaskQueue {

    private static volatile TaskQueue instance = new TaskQueue();

    private ConcurrentLinkedQueue<ActivityTask> pending = new ConcurrentLinkedQueue<>();

    public void enqueue(ActivityTask task) {
        if (!pending.isEmpty()) {
            Iterator<ActivityTask> iterator = pending.iterator();
            while (iterator.hasNext()) {
                ActivityTask peek = iterator.next();
                // For example, [A exclusive, B, C exclusive] plus D exclusive becomes [B, D].
                if (task instanceof ExclusiveTask && peek instanceof ExclusiveTask) {//如果两个任务都是独占任务,则干掉之前排队的任务
                    iterator.remove();
                }
            }
        }
        pending.add(task);
    }

    public static TaskQueue getInstance() {
        return instance;
    }

    /**
     * The live queue is returned, so callers' changes affect pending directly.
     */
    public Queue<ActivityTask> getQueue() {
        return pending;
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    /**
     * Removes and returns the head, or null when the queue is empty.
     */
    public ActivityTask dequeue() {
        return pending.poll();
    }

    public void add(ActivityTask task) {
        enqueue(task);
    }

    public void post(ActivityTask task) {
        enqueue(task);
    }
}
