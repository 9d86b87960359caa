// Stand-in for Google Play services' tasks (com.google.android.gms.tasks.OnCompleteListener).
package com.google.android.gms.tasks;

/** Hears that a task has finished, whether it succeeded or failed. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
