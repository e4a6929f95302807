package mylib.app;

/**
 * A job in two halves for BackTask.post: runBack on a pool thread, then runFront on the UI
 * thread.
 */
public abstract class BackFrontTask {
    public abstract void runBack();

    public abstract void runFront();
}
