package h5;

/**
 * Base of BaseSequence; no member of it is used in the tree.
 */
public abstract class u_2 {
}
