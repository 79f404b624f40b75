package g5;

/**
 * A property that can be written; a_2 is its setter.
 */
public interface g_2 extends k_2 {

    interface a_2 {
    }
}
