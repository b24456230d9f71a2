package common.util.text.builder;

/**
 * Joins text parts without a separator: content MIME types ("vnd.android.cursor.dir/" + package
 * + table) and file paths (a directory ending in "/" + a file name).
 */
public final class MimeTypeBuilder {

    private MimeTypeBuilder() {
    }

    /**
     * Appends first and second to builder and returns the whole text.
     */
    public static String build(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static String concat(String first, String second) {
        return build(new StringBuilder(), first, second);
    }
}
