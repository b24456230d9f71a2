/*
 * Holds three int result codes, 1 to 3, also collected in VALUES.
 */
package jp.co.velralio.tamago.clicker.controller.rvs2;

public final class PushMode
{
    public static final int FAILED = 1;
    public static final int NOTHING_TO_ZIP = 2;
    public static final int ZIPPED = 3;

    private static final int[] VALUES = new int[] { FAILED, NOTHING_TO_ZIP, ZIPPED };

    protected PushMode()
    {
    }

}
