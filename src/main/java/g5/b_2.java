package g5;

/**
 * A callable: a function or a property.
 */
public interface b_2 {
}
