/*
 * Image part of an in-app message; its bitmap is found by media.url.
 */
package app.message.data;

import org.json.JSONObject;

/**
 * {"type":"image","media":{"url":"..."}}
 */
public class ImageBlock
    extends Block
{
    public Media media;

    public
    ImageBlock(JSONObject json)
    {
        super(Type.image);

        // A missing media object gives an empty one, so url is null.
        this.media = new Media(json.optJSONObject("media") != null ? json.optJSONObject("media") : new JSONObject());
    }
}
