package app.message.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-app message as the push server sends it, e.g.
 * {"id":"m1","task":{"id":"t1"},"type":"image","caption":"...","text":"...","blocks":[...]}.
 * type chooses the dispatcher that shows it: "plain" (caption, text and labelled buttons),
 * "image" (images and image buttons) or "toast" (text only).
 */
public class Notification2
{
    static public class Task
    {
        public String taskId;

        public
        Task(JSONObject json)
        {
            this.taskId = json.optString("id", null);
        }
    }

    public String       messageId;
    public Task         task;
    public String       type;
    public String       caption;
    public String       text;
    public List<Block>  blocks = new ArrayList<>();

    public
    Notification2(JSONObject json)
    {
        this.messageId  = json.optString("id", null);
        this.task       = new Task(json.optJSONObject("task") != null ? json.optJSONObject("task") : new JSONObject());
        this.type       = json.optString("type", "plain");
        this.caption    = json.optString("caption", "");
        this.text       = json.optString("text", "");

        JSONArray list = json.optJSONArray("blocks");

        for(int i = 0; list != null && i < list.length(); i++)
        {
            JSONObject item = list.optJSONObject(i);
            Block block = item != null ? Block.parse(item) : null;

            // Blocks of unknown types are left out.
            if(block != null)
                this.blocks.add(block);
        }
    }
}
