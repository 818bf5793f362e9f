package com.google.android.gms.tasks;

/** Stand-in for Google Play services' task listener: told once when its task has completed. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
