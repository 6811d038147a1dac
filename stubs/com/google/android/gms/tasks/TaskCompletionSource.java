// Stand-in for Play services Tasks: lets a stand-in complete a Task later (e.g. after work off the main thread).
package com.google.android.gms.tasks;

/**
 * No trySetResult or trySetException here.
 */
public class TaskCompletionSource<TResult> {

    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }
}
