/*
 * Abstract base for property references; each constructor passes an optional bound receiver, and
 * owner, name, signature and flags, to CallableReference.
 */
package kotlin.jvm.internal;

/**
 * Base of the property references.
 */
public abstract class b0_2 extends CallableReference {
    public b0_2() {
    }

    public b0_2(Object receiver) {
        super(receiver);
    }

    public b0_2(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }
}
