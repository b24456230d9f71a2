/*
 * Stand-in for Android's EGL context handle in test runs (the real one loads native GL code that
 * Robolectric lacks; EGL10 makes one for EGL_NO_CONTEXT). It holds the handle and has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
