package kotlin.jvm.internal;

/**
 * Stands for kotlin-stdlib's class of this name, with the members the project's own
 * kotlin.jvm.internal files use (see CallableReference).
 */
public class Intrinsics {
    private Intrinsics() {
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
