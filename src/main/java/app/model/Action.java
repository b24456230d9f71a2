package app.model;

import org.json.JSONObject;

/**
 * What a button of an in-app message does; the action filters carry it out.
 */
public class Action
{
    public enum Type
    {
        noop,
        url
    }

    public Type type;

    public
    Action(Type type)
    {
        this.type = type;
    }

    /**
     * Builds the action of a message button, e.g. {"type":"url","url":"https://..."}. A missing or
     * unknown type gives a noop action.
     */
    static public Action
    parse(JSONObject json)
    {
        if(json != null && Type.url.toString().equals(json.optString("type")))
            return(new UrlAction(json.optString("url", null)));

        return(new Action(Type.noop));
    }
}
