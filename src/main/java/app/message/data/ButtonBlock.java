package app.message.data;

import app.model.Action;

import org.json.JSONObject;

/**
 * {"type":"button","label":"...","media":{"url":"..."},"action":{...}}: a button that shows the
 * image of media when the message has images, else its label, and carries out action when tapped.
 */
public class ButtonBlock
    extends Block
{
    public Media  media;
    public String label;
    public Action action;

    public
    ButtonBlock(JSONObject json)
    {
        super(Type.button);

        this.media  = new Media(json.optJSONObject("media") != null ? json.optJSONObject("media") : new JSONObject());
        this.label  = json.optString("label", "");
        this.action = Action.parse(json.optJSONObject("action"));
    }
}
