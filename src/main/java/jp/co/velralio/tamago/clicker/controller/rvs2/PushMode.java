package jp.co.velralio.tamago.clicker.controller.rvs2;

/**
 * Constants only; VALUES lists all three kinds in ascending order.
 */
public final class PushMode
{
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;

    private static final int[] VALUES = new int[] { KIND_ONE, KIND_TWO, KIND_THREE };

    protected PushMode()
    {
    }

}
