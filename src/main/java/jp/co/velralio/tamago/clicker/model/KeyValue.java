/*
 * Mutable string key and value pair with public fields and no validation.
 */
package jp.co.velralio.tamago.clicker.model;

public final class KeyValue
{
    public String key;
    public String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
