package com.google.android.gms.tasks;

/** Stand-in for Play services' TaskCompletionSource: the producer side of a Task. */
public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<T>();

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }
}
