package g5;

/**
 * A property read without a receiver; a_2 is its getter.
 */
public interface l_2 extends k_2 {

    interface a_2 {
    }
}
