package g5;

/**
 * A property; a_2 is its getter.
 */
public interface k_2 extends b_2 {

    interface a_2 {
    }
}
