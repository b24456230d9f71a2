package b.c;

import android.content.Context;

import app.action.ActionFilter;
import b.c.m.ClientConfig;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Core of the push client: the application context, the client the push server made for this
 * install (config, kept in store under ClientConfig's class name) and the filters that carry out
 * the actions of in-app message buttons. PushSdk.startSdk sets it up once per process.
 */
public class Core {
    public static final Core instance = new Core();

    public boolean initialized = false;
    public Context context = null;
    public List<ActionFilter> filters = null;
    public final Logger logger = new Logger();
    public final Store store = new Store("push_core");
    public volatile ClientConfig config = null;
    public final Executor executor = new SerialExecutor("push-core");

    private Core() {
    }

    /**
     * The client made by the push server, or null until ClientCreator has made or loaded it.
     */
    public ClientConfig getConfig() {
        return config;
    }
}
