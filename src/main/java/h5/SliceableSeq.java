package h5;

import java.util.Iterator;

/**
 * A {@link Seq} that supports <code>take(int)</code> and <code>drop(int)</code>.
 */
public interface SliceableSeq extends Seq
{
  /**
   * Returns a fresh {@link Iterator} to iterate the
   * elements of this {@link Seq}.
   */
  @Override
  Iterator iterator();

  /**
   * EmptySeq answers both take and drop with itself, whatever the count.
   */
  Seq take(int count);

  Seq drop(int count);
}
