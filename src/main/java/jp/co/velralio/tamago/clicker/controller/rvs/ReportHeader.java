/*
 * Names the fields of an error report. toString returns the header label, so APP_ID becomes the
 * string 'Clicker-AppID' rather than the constant name.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

public enum ReportHeader {
    APP_ID("Clicker-AppID"),
    DB_TYPE("Clicker-DBType"),
    MODULE_ID("Clicker-ModuleID"),
    CLICKERSDK_VERSION("Clicker-Ver"),
    HOST_APP_VERSION("Host-App-Version"),
    IMAGE_CAPTURED("Image-Captured"),
    RESPONSE_STATUS_CODE("Status-Code"),
    RESPONSE_STATUS_MSG("Status-Message"),
    RESPONSE_ERROR_CODE("Err-Code"),
    ERROR_MESSAGE("Error-Message"),
    TIMESTAMP("Date");

    private String label;

    private ReportHeader(String s) {
        this.label = s;
    }

    public final String toString() {
        return this.label;
    }
}
