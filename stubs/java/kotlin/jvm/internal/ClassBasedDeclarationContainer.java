package kotlin.jvm.internal;

/**
 * Stands for kotlin-stdlib's interface of this name (see CallableReference): a declaration
 * container backed by a Java class.
 */
public interface ClassBasedDeclarationContainer extends g5.e_2 {
    Class getJClass();
}
