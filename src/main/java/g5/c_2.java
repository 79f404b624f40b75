package g5;

/**
 * A class, as a container of declarations.
 */
public interface c_2 extends e_2 {
}
