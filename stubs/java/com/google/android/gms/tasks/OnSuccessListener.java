// Stand-in for Google Play services' Task listener (the real one needs Google's app): only what the app calls.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
