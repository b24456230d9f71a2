package jp.co.velralio.tamago.clicker.controller.support;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Utility for 文字列操作
 *
 */
public final class StringUtil {

    /**
     * Format double value to string, rounded down to the given number of
     * decimal places
     *
     * @param value
     *            double value
     * @param decimalPlace
     *            decimal place
     *
     * @return formatted value
     */
    public static String formatDecimal(final double value, final int decimalPlace) {
        // Rounds toward negative infinity and drops trailing zeros. For example, (1.239, 2) gives
        // "1.23", (-1.231, 2) gives "-1.24" and (1.5, 2) gives "1.5". A negative decimalPlace uses
        // its absolute value.
        char[] pattern;

        if (decimalPlace == 0) {
            pattern = new char[]{'#'};
        } else {
            pattern = new char[Math.abs(decimalPlace) + 2];
            pattern[0] = '#';
            pattern[1] = '.';
        }

        for (int i = 2; i < pattern.length; i++) {
            pattern[i] = '#';
        }
        String formatStr = new String(pattern);

        // 日本のロケールで設定
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.JAPAN);
        DecimalFormat dcformat = new DecimalFormat(formatStr, symbols);
        dcformat.setRoundingMode(RoundingMode.FLOOR);
        // Keeps a leading zero, so 0.5 formats as "0.5" rather than ".5".
        dcformat.setMinimumIntegerDigits(1);
        return dcformat.format(value);
    }

    /**
     * 改行を置き換える
     *
     * @param text
     *            対象文字列
     *
     * @return 置き換え後文字列 引数textがnullの場合はnull
     */
    public static String replaceCaretWithNewline(final String text) {

        String ret = null;
        if (text != null) {
            // The caret is escaped because replaceAll takes a regex. For example, "a^b" becomes
            // "a" + newline + "b".
            ret = text.replaceAll("\\^", "\n");
        } else {
            ret = text;
        }

        return ret;
    }

    /**
     * 文字列の最初の指定文字以降を切り捨てする
     *
     * @param text
     *            対象文字列
     * @param del
     *            文字列の途中で切り捨てをするまでの文字列
     *
     * @return 処理後文字列 引数textがnullの場合は空 引数delが空もしくは存在しない場合はtext(トリムのみ実施)
     */
    public static String truncateAt(final String text, final String del) {

        String ret = text;
        // del must not be null. For example, (" ab#cd ", "#") gives "ab", and a null text gives
        // "".
        if (text != null && del.isEmpty() == false) {

            int index = text.indexOf(del);
            if (index >= 0) {
                ret = new String(text.substring(0, index));
            }
        }

        if (ret != null) {
            return ret.trim();
        }
        return "";
    }

    /**
     * エスケープする
     *
     * @param text
     *            対象文字列
     *
     * @return 処理後文字列 引数textがnullの場合はnull
     */
    public static String escapeQuotes(final String text) {

        String ret = null;
        if (text != null) {
            ret = text.replace("\"", "\\\\u0022");
        } else {
            ret = text;
        }
        return ret;
    }

    /**
     * 文字列の最初の指定文字以降を返す<br />
     * 指定文字が存在しない場合は空文字列を返す
     *
     * @param text
     *            対象文字列
     * @param del
     *            文字列の途中から切り出しをするまでの文字列
     *
     * @return 処理後文字列(トリム実施) 引数textがnull、もしくは引数delが空の場合は空文字列
     */
    public static String substringAfter(final String text, final String del) {

        String ret = "";
        // For example, ("key= val ", "=") gives "val". A missing del gives "", not text.
        if (text != null && del.isEmpty() == false) {

            int index = text.indexOf(del);
            if (index >= 0) {
                ret = new String(text.substring(index + del.length()));
            } else {
                ret = "";
            }
        }

        return ret.trim();
    }

    /**
     * 文字列からカンマとコントロール文字を除去し、ダブルクォートを置き換える
     *
     * @param text
     *            対象文字列
     *
     * @return 処理後文字列 引数textがnullの場合はnull
     */
    public static String removeControlChars(final String text) {

        // Order: commas are removed first, then quotes are replaced, then \b, \f, \n, \r and \t
        // are removed. A null text passes through as null.
        String ret = removeCommas(text);
        ret = escapeQuotes(ret);

        if (ret != null) {
            ret = ret.replace("\b", "");
        }
        if (ret != null) {
            ret = ret.replace("\f", "");
        }
        if (ret != null) {
            ret = ret.replace("\n", "");
        }
        if (ret != null) {
            ret = ret.replace("\r", "");
        }
        if (ret != null) {
            ret = ret.replace("\t", "");
        }

        return ret;
    }

    /**
     * Strings are NOT empty(null and null String("")) or not
     *
     * @param str
     *            String
     *
     * @return false if str is null or empty String, otherwise true
     */
    public static boolean isNotEmpty(String str) {
        if (null == str || str.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Check String not blank
     *
     * @param str String
     * @return true, if not blank string
     */
    public static boolean isNotBlank(final String str) {
        // Unlike isNotEmpty, a whitespace-only string such as " " counts as blank here.
        return !(str == null || str.trim().isEmpty());
    }

    /**
     * カンマを除去する
     *
     * @param text
     *            対象文字列
     *
     * @return 処理後文字列 引数textがnullの場合はnull
     */
    private static String removeCommas(final String text) {
        String ret = null;
        if (text != null) {
            ret = text.replace(",", "");
        } else {
            ret = text;
        }

        return ret;
    }
}
