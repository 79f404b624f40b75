package n4;

/**
 * The single "no value" result of a call that completed.
 */
public final class f0 {
    public static final f0 INSTANCE = new f0();

    private f0() {
    }
}
