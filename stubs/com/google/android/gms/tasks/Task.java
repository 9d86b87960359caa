// Stand-in for Google Play services' tasks (com.google.android.gms.tasks.Task): the work runs on
// the given executor and the listeners hear its outcome on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/** An asynchronous piece of work with success and failure listeners. */
public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public Task(Executor executor, Callable<TResult> work) {
        executor.execute(() -> {
            TResult value = null;
            Exception error = null;
            try {
                value = work.call();
            } catch (Exception e) {
                error = e;
            }
            List<Runnable> ready;
            synchronized (this) {
                result = value;
                exception = error;
                complete = true;
                ready = new ArrayList<>(waiting);
                waiting.clear();
            }
            ready.forEach(main::post);
        });
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenComplete(() -> {
            if (exception == null) {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenComplete(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    private synchronized void whenComplete(Runnable listener) {
        if (complete) {
            main.post(listener);
        } else {
            waiting.add(listener);
        }
    }
}
