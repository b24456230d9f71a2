package app.message.data;

import org.json.JSONObject;

/**
 * Answer to a receipt: how often the message has been received so far.
 */
public class CountResponse
{
    public int count;

    public
    CountResponse(JSONObject json)
    {
        this.count = json.optInt("count", 0);
    }
}
