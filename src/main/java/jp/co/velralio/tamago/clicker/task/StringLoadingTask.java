/*
 * Base class for AsyncTask subclasses that need a text loaded from a string resource picked by
 * name. loadText resolves the name through ResourceHelper and stores the string in the public text
 * field, which stays unchanged when loading is skipped or the name is not found.
 */
package jp.co.velralio.tamago.clicker.task;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

/**
 * 文字列リソースからテキストを読み込む機能を持つ AsyncTask の基底クラスです。
 */
public abstract class StringLoadingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * テキスト。
     */
    public String text = "";

    /**
     * 文字列リソースからテキストを読み込みます。
     *
     * @param context コンテキスト。
     * @param textId リソース名。
     */
    public final void loadText(Context context, String textId) {
        // A null context or an empty name leaves text unchanged.
        if(context == null || !StringUtil.isNotEmpty(textId)) {
            return;
        }

        int id = ResourceHelper.getResourceId(context, textId, ResourceType.STRING);

        // A result of -1 is treated as "not found", so text keeps its earlier value, "" unless it
        // was set before.
        if(id != -1) {
            text = context.getString(id);
        }
    }
}
