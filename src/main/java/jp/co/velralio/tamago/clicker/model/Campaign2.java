package jp.co.velralio.tamago.clicker.model;

import java.util.List;

/**
 * Plain holder. The items list is stored as given, not copied.
 */
public final class Campaign2 {
    public KeyValue header;
    public List<KeyValue> items;
    public String text;
    public boolean checked = false;

    public Campaign2(KeyValue header, List<KeyValue> items, String text, boolean checked)
    {
        this.header = header;
        this.items = items;
        this.text = text;
        this.checked = checked;
    }
}
