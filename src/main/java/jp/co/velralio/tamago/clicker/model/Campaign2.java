package jp.co.velralio.tamago.clicker.model;

import java.util.List;

/**
 * Plain holder. The options list is stored as given, not copied.
 */
public final class Campaign2 {
    public KeyValue tag;
    public List<KeyValue> options;
    public String selectedValue;
    public boolean unsent = false;

    public Campaign2(KeyValue tag, List<KeyValue> options, String selectedValue, boolean unsent)
    {
        this.tag = tag;
        this.options = options;
        this.selectedValue = selectedValue;
        this.unsent = unsent;
    }
}
