package app.message;

import app.message.data.Notification2;
import app.message.dispatch.Interceptor;
import app.message.dispatch.Session;
import b.c.Core;
import b.c.Logger;
import b.c.SerialExecutor;
import b.c.m.ClientConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import net.http.JsonHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queue of the in-app messages the push server sends for this device's events. PushSdk.startSdk
 * sets it up once per process; the messages are shown one at a time through the interceptors.
 */
public class MessageManager
{
    /**
     * Images of the messages, keyed by url.
     */
    static public class ImageCache
    {
        public final BitmapCache bitmaps = new BitmapCache();
    }

    static public final ImageCache      cache    = new ImageCache();
    static public final MessageManager  instance = new MessageManager();

    public boolean                  initialized    = false;
    public String                   applicationId  = null;
    public String                   credentialId   = null;
    public volatile boolean         busy           = false;
    public volatile long            lastShown      = 0;
    public final Logger             logger         = new Logger();
    public final Semaphore          queueSemaphore = new Semaphore(1);
    public final Queue<QueuedMessage> queue        = new ConcurrentLinkedQueue<>();
    public final Executor           executor       = new SerialExecutor("push-messages");
    public final Map<String, Session> sessions     = new ConcurrentHashMap<>();
    public List<Interceptor>        interceptors   = new ArrayList<>();

    private
    MessageManager()
    {
    }

    /**
     * Asks the push server for the messages that the event brings, queues them under the event's
     * name and starts showing them. Does nothing before the manager is set up or while the core
     * has no client.
     */
    public void
    receive(final String eventName)
    {
        this.executor.execute(
            new Runnable()
            {
                @Override
                public void run()
                {
                    ClientConfig config = Core.instance.getConfig();

                    if(!MessageManager.this.initialized || config == null)
                        return;

                    Map<String, Object> post = new HashMap<>();

                    post.put("clientId"      , config.clientId);
                    post.put("applicationId" , MessageManager.this.applicationId);
                    post.put("credentialId"  , MessageManager.this.credentialId);
                    post.put("eventName"     , eventName);

                    JSONObject response = JsonHttpClient.shared.request("POST", "4/receive", post);
                    JSONArray  messages = response.optJSONArray("messages");

                    for(int i = 0; messages != null && i < messages.length(); i++)
                    {
                        JSONObject message = messages.optJSONObject(i);

                        if(message != null)
                            MessageManager.this.queue.add(new QueuedMessage(eventName, new Notification2(message)));
                    }

                    String.format("Received messages (event : %s)", eventName);
                    Objects.requireNonNull(MessageManager.this.logger);

                    MessageManager.this.executor.execute(new MessageDispatchTask(MessageManager.this));
                }
            }
        );
    }
}
