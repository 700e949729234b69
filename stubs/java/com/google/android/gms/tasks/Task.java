/*
 * Only the two listener methods are offered here. The library's Task also has isComplete,
 * isSuccessful, getResult, getException and cancellation.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' Task: the result of an asynchronous call. Listeners run on the main
 * thread once the task is complete, also when they are added after completion.
 */
public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<Runnable>();
    private boolean complete;
    private T result;
    private Exception exception;

    Task() {
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        return whenComplete(new Runnable() {
            public void run() {
                if (exception == null) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        return whenComplete(new Runnable() {
            public void run() {
                if (exception != null) {
                    listener.onFailure(exception);
                }
            }
        });
    }

    private synchronized Task<T> whenComplete(Runnable callback) {
        if (complete) {
            main.post(callback);
        } else {
            pending.add(callback);
        }
        return this;
    }

    synchronized void complete(T result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.complete = true;
        this.result = result;
        this.exception = exception;
        for (Runnable callback : pending) {
            main.post(callback);
        }
        pending.clear();
    }
}
