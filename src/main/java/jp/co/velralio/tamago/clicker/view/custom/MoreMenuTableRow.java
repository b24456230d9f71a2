/*
 * Builds a table row from a layout looked up by name and inflated into the row itself, then shows
 * the given string in its text view.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

public class MoreMenuTableRow extends TableRow {

    public MoreMenuTableRow(Context context, String value) {
        super(context);
        View inflated = LayoutInflater.from(context).inflate(
                ResourceHelper.getResourceId(context, "zclicker_table_row_moremenu", ResourceType.LAYOUT), this, true);
        // With attachToRoot true, inflate returns this row, so the lookup searches the row's new
        // children.
        TextView tR = (TextView) inflated.findViewById(ResourceHelper.getResourceId(context, "zclicker_moremenu_row_text", ResourceType.VIEW));

        tR.setText(value);
    }
}
