package g5;

/**
 * A container of declarations, such as a class.
 */
public interface e_2 {
}
