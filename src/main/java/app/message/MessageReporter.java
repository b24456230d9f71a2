/*
 * Tracks one queued message once it is shown. reportReceived starts a background POST of its
 * identifiers to the receive-count endpoint. On the calling thread it also decides when to finish
 * the completion. The POST and the completion run on their own, so the completion does not wait
 * for the server's reply.
 */
package app.message;

import b.c.Core;
import b.c.Logger;
import app.message.data.CountResponse;
import app.message.dispatch.Dispatcher;
import app.message.dispatch.Session;
import net.http.JsonHttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class MessageReporter
    implements Dispatcher.Callback
{
    public final MessageManager manager;
    public final QueuedMessage  queued;

    public
    MessageReporter(MessageManager manager, QueuedMessage queued)
    {
        this.manager = manager;
        this.queued  = queued;
    }

    public void
    reportReceived(Session.Completion completion)
    {
        this.manager.executor.execute(
            new Runnable()
            {
                @Override
                public void run()
                {
                    String clientId     = Core.instance.getConfig().clientId;
                    String applicationId= MessageReporter.this.manager.applicationId;
                    String credentialId = MessageReporter.this.manager.credentialId;
                    String taskId       = MessageReporter.this.queued.message.task.taskId;
                    String messageId    = MessageReporter.this.queued.message.messageId;
      
                    // Only ids that are set are sent, so a missing id drops its key rather than
                    // sending null.
                    Map<String, Object> post = new HashMap<>();

                    if(clientId      != null) post.put("clientId"      , clientId);
                    if(applicationId != null) post.put("applicationId" , applicationId);
                    if(credentialId  != null) post.put("credentialId"  , credentialId);
                    if(taskId        != null) post.put("taskId"        , taskId);
                    if(messageId     != null) post.put("messageId"     , messageId);

                    JSONObject response = JsonHttpClient.shared.request("POST", "4/receive/count", post);
                    CountResponse receive = new CountResponse(response);

                    Logger logger = MessageReporter.this.manager.logger;

                    String.format("Success show message (count : %d)", receive.count);
                    Objects.requireNonNull(logger);
                }
            }
        );

        // The queued key links this message to an open session. If a session is open, that session
        // takes over the completion; if not, the completion finishes at once.
        Session session = this.manager.sessions.get(
            this.queued.key
        );

        if(session != null) session.attach(completion);
        else    completion.complete();
    }
}
