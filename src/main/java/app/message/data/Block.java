package app.message.data;

import org.json.JSONObject;

/**
 * One part of an in-app message: an image, or a button showing an image or a label. media.url is
 * the image's address.
 */
public class Block
{
    public enum Type
    {
        image,
        button
    }

    static public class Media
    {
        public String url;

        public
        Media(JSONObject json)
        {
            this.url = json.optString("url", null);
        }
    }

    public Type type;

    public
    Block(Type type)
    {
        this.type = type;
    }

    /**
     * Builds the block of one entry of a message's "blocks" array; an unknown type gives null.
     */
    static public Block
    parse(JSONObject json)
    {
        String type = json.optString("type");

        if(Type.image.toString().equals(type))
            return(new ImageBlock(json));

        if(Type.button.toString().equals(type))
            return(new ButtonBlock(json));

        return(null);
    }
}
