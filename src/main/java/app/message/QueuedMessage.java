/*
 * Pairs a message with the key under which the manager looks up its session.
 */
package app.message;

import app.message.data.Notification2;

public class QueuedMessage
{
    public String key;

    public Notification2 message;

    public QueuedMessage()
    {
    }

    public
    QueuedMessage(String key, Notification2 message)
    {
        this.key    = key;
        this.message= message;
    }
}
