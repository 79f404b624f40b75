/*
 * One shared instance answers iteration with d0_2.INSTANCE, and take and drop return that same
 * instance whatever the count.
 */
package h5;

import java.util.Iterator;

import o4.d0_2;

final class EmptySeq implements Seq, SliceableSeq
{
  public static final EmptySeq INSTANCE = new EmptySeq();

  private EmptySeq()
  {
  }

  @Override
  public Iterator iterator()
  {
    return d0_2.INSTANCE;
  }

  @Override
  public EmptySeq take(int count)
  {
    return INSTANCE;
  }

  @Override
  public EmptySeq drop(int count)
  {
    return INSTANCE;
  }
}
