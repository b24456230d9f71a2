/*
 * Keeps one process-wide error report whose fields map ReportHeader keys to strings. getInstance
 * creates it from the first non-null context, and addField returns the report so puts can be
 * chained, skipping a null key or value.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ErrorReport {

    public static final String TAG = "h";
    private static ErrorReport instance;
    private Map<ReportHeader, String> fields;
    private Context context;
    public String lastError;

    private ErrorReport(Context context) {
        this.context = context;
        this.fields = new HashMap();
    }

    public static ErrorReport getInstance(Context context) {
        // Before any instance exists, a null context yields null; afterwards every call returns
        // the same instance whatever context is passed.
        if (context != null && instance == null) {
            instance = new ErrorReport(context);
        }

        return instance;
    }

    public final ErrorReport addField(ReportHeader key, String value) {
        if (key != null && value != null) {
            try {
                this.fields.put(key, value);
            } catch (Exception e) {
                String.format("failed to put [%s:%s] in error report", new Object[]{key.toString(), value});
            }
        }

        return this;
    }
}
