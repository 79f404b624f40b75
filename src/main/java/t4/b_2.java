package t4;

/**
 * The marker a suspending call returns when it suspended instead of completing.
 */
public final class b_2 {
    private static final Object COROUTINE_SUSPENDED = new Object();

    private b_2() {
    }

    public static Object getCOROUTINE_SUSPENDED() {
        return COROUTINE_SUSPENDED;
    }
}
