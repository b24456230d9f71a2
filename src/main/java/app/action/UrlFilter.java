/*
 * Handles url-type actions by opening their address in an external viewer, reporting true only
 * when it started that activity.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.model.Action;
import app.model.UrlAction;

public class UrlFilter
    implements ActionFilter
{
    public Context context;

    public
    UrlFilter(Context context)
    {
        this.context = context;
    }

    @Override
    public boolean
    accepts(Action action)
    {
        if(action.type != Action.Type.url)
            return(false);

        // The type tag alone does not guarantee the subclass, so the cast below is guarded.
        if(!(action instanceof UrlAction))
            return(false);

        UrlAction url = (UrlAction)action;

        if(url.url == null)
            return(false);

        Uri uri = Uri.parse(url.url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Required when the context is not an Activity; startActivity from such a context throws
        // without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // If no app can view the URI, ActivityNotFoundException propagates out of accepts.
        context.startActivity(intent);

        return(true);
    }
}
