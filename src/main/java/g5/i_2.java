package g5;

/**
 * A property of one receiver that can be read and written; a_2 is its setter.
 */
public interface i_2 extends m_2, g_2 {
    m_2.a_2 getGetter();

    a_2 getSetter_2();

    Object getDelegate(Object receiver);

    interface a_2 {
    }
}
