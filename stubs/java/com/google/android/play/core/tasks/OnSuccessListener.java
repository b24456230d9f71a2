/*
 * Stand-in for Google Play Core's task success listener, which Maven Central does not serve.
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
