/*
 * Headers sent on RVS posts. toString gives the name sent on the wire, and displayName is the
 * label used in log lines.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

public
enum RvsHeader {
    UIID("X-Clicker-UIID", "UIID"),
    MODULE_ID("Clicker-ModuleID", "ModuleID"),
    VERSION("Clicker-Ver", "Ver"),
    APPID("Clicker-AppID", "AppID"),
    DBTYPE("Clicker-DBType", "DBType"),
    GPS("Clicker-GPS", "GPS"),
    DEVICE_TOKEN("DeviceToken", "Device Token"),
    DEVICE_MODEL("SmartDeviceModel", "Device Model");

    private String headerName;
    public String displayName;

    private RvsHeader(final String name, final String displayName) {
        this.headerName = name;
        this.displayName = displayName;
    }

    /**
     * addHeader relies on this returning the header name sent on the wire.
     */
    @Override
    public final
    String toString() {
        return this.headerName;
    }
}
