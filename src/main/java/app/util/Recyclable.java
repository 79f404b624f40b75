/*
 * Guards against use after release: newInstance returns a nested implementation whose volatile
 * flag, set through setRecycled, makes throwIfRecycled throw IllegalStateException, and the
 * private constructor keeps every subclass nested here.
 */
package app.util;

public abstract class Recyclable {

    public static Recyclable newInstance() {
        return new RecyclableImpl();
    }

    private Recyclable() {
    }

    public abstract void throwIfRecycled();

    abstract void setRecycled(boolean recycled);

    private static class RecyclableImpl extends Recyclable {
        private volatile boolean recycled;

        @Override
        public void setRecycled(boolean recycled) {
            this.recycled = recycled;
        }

        @Override
        public void throwIfRecycled() {
            if (recycled) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
