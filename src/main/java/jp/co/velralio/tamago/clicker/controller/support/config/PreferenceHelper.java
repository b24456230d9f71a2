/*
 * Opens the app's private SharedPreferences file and uses it to derive the default font color,
 * which is inverted while AppEnvironment reports night mode.
 */
package jp.co.velralio.tamago.clicker.controller.support.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;

public final class PreferenceHelper {

  /**
   * Returns null for a null context, so callers must check; getFontColor does, and keeps black in
   * that case.
   */
  public static SharedPreferences getPreferences(final Context pContext) {
    if (pContext == null) {
      return null;
    }
    return pContext.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
  }

  /**
   * デフォルトのフォントカラーを返却します.<br>
   * ナイトモードが有効な場合はRGB値が反転されます.<br>
   * 
   * @param pContext コンテキスト
   * @return フォントのデフォルト色
   */
  public static int getFontColor(final Context pContext) {
    SharedPreferences sp = getPreferences(pContext);

    int fontColor = Color.rgb(0, 0, 0);
    if (sp != null) {
      fontColor = sp.getInt("pref_key_custom_font_color", fontColor);
    }

    // ナイトモードの場合はRGB値を反転させる
    if (AppEnvironment.isNightMode(pContext)) {
      // Subtracting from 0xFFFFFF flips each RGB channel, and the OR forces alpha back to opaque
      // whatever the borrow did to the top byte. Opaque black 0xFF000000 becomes 0x01FFFFFF, then
      // 0xFFFFFFFF, which is white.
      fontColor = (0xFFFFFF - fontColor) | 0xFF000000;
    }
    return fontColor;
  }
}
