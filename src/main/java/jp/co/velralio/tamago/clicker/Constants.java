/*
 * Defines the integer feedback states (success, failure and other), makes success the default, and
 * provides a constant for having no text.
 */
package jp.co.velralio.tamago.clicker;

/**
 * 定数を提供するクラスです。
 */
public final class Constants {

    /**
     * テキストなしの文言
     */
    public static final String NO_TEXT = null;

    /**
     * フィードバック：デフォルト（成功）。
     */
    public static final int DEFAULT_FEEDBACK = Feedback.SUCCESS;

    /**
     * フィードバック状態を提供するクラスです。
     */
    public static final class Feedback {

        /**
         * 成功
         */
        public static final int SUCCESS = 1;

        /**
         * エラー
         */
        public static final int FAIL = 2;

        /**
         * その他のフィードバック状態
         */
        public static final int OTHER = 3;

        protected Feedback() {
        }

        /**
         * フィードバック状態の値を提供します。
         *
         * @return フィードバック状態の配列。
         */
        public static int[] getValues() {
            // Returns a copy, so a caller that changes the returned array cannot alter the shared
            // VALUES table.
            return VALUES.clone();
        }

        /**
         * The table is filled during class initialization, before any call to getValues, in the
         * order SUCCESS, FAIL, OTHER, which gives {1, 2, 3}.
         */
        private static final int[] VALUES = new int[]{SUCCESS, FAIL, OTHER};
    }

}
