/*
 * Stand-in for Google Play Core's task failure listener, which Maven Central does not serve.
 */
package com.google.android.play.core.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
