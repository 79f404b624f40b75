package u2;

/**
 * A loaded resource: its value, the value's class, its size in bytes, and how it is released.
 */
public interface v_2 {
    Object get();

    Class getResourceClass();

    int getSize();

    void recycle();
}
