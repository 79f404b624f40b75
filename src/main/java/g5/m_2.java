package g5;

/**
 * A property read from one receiver; a_2 is its getter.
 */
public interface m_2 extends k_2 {

    interface a_2 {
    }
}
