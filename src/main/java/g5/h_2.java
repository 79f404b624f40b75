package g5;

/**
 * A property without receiver that can be read and written; a_2 is its setter.
 */
public interface h_2 extends l_2, g_2 {
    l_2.a_2 getGetter();

    a_2 getSetter_2();

    Object getDelegate();

    interface a_2 {
    }
}
