package jp.co.velralio.tamago.clicker.sdk.ini;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * INI file loading errors.
 */
public enum IniError {

    /**
     * Load INI result is successful
     */
    NO_ERROR,

    /**
     * INI file does not exist
     */
    ERROR_INI_DNE,

    /**
     * Cannot read INI file
     */
    ERROR_READ_IO,

    /**
     * Fail to decrypt INI file
     */
    ERROR_READ_DECRYPTION,

    /**
     * Fail to parse JSON of INI file
     */
    ERROR_READ_JSON,

    /**
     * Some of INI data is empty or missing
     */
    ERROR_DATA_MISSING;

    /**
     * Every error map holds both keys, which getIniError needs. NO_ERROR returns an empty map.
     * READ_IO and READ_JSON share one message.
     */
    @NonNull
    public final Map<String, String> getErrorMap() {
        final Map<String, String> data = new HashMap<>();
        data.put("ini_error_title_id", "zclicker_ids_lbl_title_ini");
        final String msgId;
        switch (this) {
            case NO_ERROR:
                data.clear();
                break;
            case ERROR_INI_DNE:
                msgId = "zclicker_ids_err_msg_ini_dne";
                data.put("ini_error_msg_id", msgId);
                break;
            case ERROR_READ_IO:
            case ERROR_READ_JSON:
                msgId = "zclicker_ids_err_msg_ini_invalid";
                data.put("ini_error_msg_id", msgId);
                break;
            case ERROR_READ_DECRYPTION:
                msgId = "zclicker_ids_err_msg_ini_decryption";
                data.put("ini_error_msg_id", msgId);
                break;
            case ERROR_DATA_MISSING:
                msgId = "zclicker_ids_err_msg_ini_data_missing";
                data.put("ini_error_msg_id", msgId);
                break;
        }
        return data;
    }
}
