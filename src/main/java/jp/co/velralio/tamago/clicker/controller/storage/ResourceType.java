/*
 * Maps each resource kind to the type name passed to getIdentifier, returned by toString. VIEW
 * maps to "id".
 */
package jp.co.velralio.tamago.clicker.controller.storage;

/**
 * リソースタイプ
 */
public enum ResourceType {
    COLOR("color"),
    DIMENSION("dimen"),
    DRAWABLE("drawable"),
    INTEGER("integer"),
    LAYOUT("layout"),
    RAW("raw"),
    STRING("string"),
    STYLE("style"),
    VIEW("id");

    private final String value;

    private ResourceType(final String value) {
        this.value = value;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.lang.Enum#toString()
     */
    @Override
    public final String toString() {
        return this.value;
    }
}
