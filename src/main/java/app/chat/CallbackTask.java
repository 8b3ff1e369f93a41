package app.chat;

/**
 * Base class for tasks that report to a callback.
 */

public abstract class CallbackTask<T, K> {
    /**
     * May be null; subclasses check it before each use.
     */
    protected K callback;
    protected CallbackTask(K callback) {
        this.callback = callback;
    }

    public abstract void execute(T params);
}
