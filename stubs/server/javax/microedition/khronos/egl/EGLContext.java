/*
 * Stand-in for the device's EGL driver in test runs (Android's own EGLContext binds native code that
 * Robolectric lacks; this class comes first on the test class path): one display with one
 * configuration whose largest pbuffer is 4096 pixels a side. Only the calls the app makes answer.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(
            EGLContext.class.getClassLoader(), new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglGetDisplay":
                        return new EGLDisplay() {
                        };
                    case "eglGetConfigs":
                        if (args[1] != null && (int) args[2] > 0) {
                            ((EGLConfig[]) args[1])[0] = new EGLConfig() {
                            };
                        }
                        ((int[]) args[3])[0] = 1;
                        return true;
                    case "eglGetConfigAttrib":
                        int attribute = (int) args[2];
                        ((int[]) args[3])[0] = attribute == EGL10.EGL_MAX_PBUFFER_WIDTH
                                || attribute == EGL10.EGL_MAX_PBUFFER_HEIGHT ? 4096 : 0;
                        return true;
                    case "eglInitialize":
                    case "eglTerminate":
                        return true;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
