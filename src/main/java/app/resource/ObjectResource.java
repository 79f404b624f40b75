/*
 * Wraps a non-null object as a Glide Resource; Preconditions.checkNotNull makes the constructor
 * reject null. The resource class is the wrapped value's runtime class, and recycle frees nothing.
 */
package app.resource;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class ObjectResource implements Resource {
    protected final Object value;

    public ObjectResource(Object obj) {
        this.value = Preconditions.checkNotNull(obj);
    }

    @Override
    public final Object get() {
        return this.value;
    }

    @Override
    public Class<Object> getResourceClass() {
        return (Class<Object>) this.value.getClass();
    }

    /**
     * Reports 1 whatever the object holds, so any size-based accounting counts each wrapped object
     * as one unit.
     */
    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public void recycle() {
        // Nothing to recycle.
    }
}
