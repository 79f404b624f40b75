package kotlin.jvm.internal;

/**
 * Stands for kotlin-stdlib's class of this name, with the members the project's own
 * kotlin.jvm.internal files use. kotlin-stdlib is not on the class path: its
 * MutablePropertyReference0/1 would stand twice with the project's, whose members
 * (g5 types, getSetter_2) it lacks.
 *
 * A reference to a property or function: its bound receiver and declaration, and the reflected
 * form, built once on demand.
 */
public abstract class CallableReference {
    public static final Object NO_RECEIVER = new Object();

    protected final Object receiver;
    private final Class owner;
    private final String name;
    private final String signature;
    private final int flags;
    private g5.b_2 reflected;

    public CallableReference() {
        this(NO_RECEIVER);
    }

    public CallableReference(Object receiver) {
        this(receiver, null, null, null, 0);
    }

    public CallableReference(Object receiver, Class owner, String name, String signature, int flags) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }

    protected abstract g5.b_2 computeReflected();

    /**
     * Without a full reflection library the reflected form is the reference itself, which cannot
     * answer for itself: that throws.
     */
    public g5.b_2 getReflected() {
        if (reflected == null) {
            reflected = computeReflected();
        }
        if (reflected == this) {
            throw new UnsupportedOperationException("No full reflection for " + name + signature);
        }
        return reflected;
    }
}
