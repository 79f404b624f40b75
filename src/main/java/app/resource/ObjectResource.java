package app.resource;

import u2.v_2;

/**
 * Holds one non-null object; its size always counts as 1 and recycle releases nothing.
 */
public class ObjectResource implements v_2 {
    protected final Object value;

    public ObjectResource(Object obj) {
        this.value = p3.j_2.checkNotNull(obj);
    }

    @Override
    public final Object get() {
        return this.value;
    }

    @Override
    public Class<Object> getResourceClass() {
        return (Class<Object>) this.value.getClass();
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public void recycle() {
        // Nothing to recycle.
    }
}
