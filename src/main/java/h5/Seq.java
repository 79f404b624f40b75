package h5;

import java.util.Iterator;

/**
 * A sequence that can be walked repeatedly, because each walk asks for its own iterator.
 */
public interface Seq
{
  /**
   * Returns a fresh {@link Iterator} to iterate the
   * elements of this {@link Seq}.
   */
  Iterator<Object> iterator();
}
