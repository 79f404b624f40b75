/*
 * Both concrete yieldAll overloads delegate to the abstract iterator overload, passing the
 * continuation through and returning either the suspension marker or f0.INSTANCE.
 */
package h5;

import java.util.Collection;
import java.util.Iterator;

import n4.f0;
import s4.d_2;
import t4.b_2;

/**
 * Coroutine scope for sequence generator.
 */
public abstract class SequenceScope
{

  public abstract Object yield(Object value, d_2 continuation);

  public final Object yieldAll(Iterable<Object> elements, d_2 continuation)
  {
    // An empty Collection returns f0.INSTANCE at once, without creating an iterator.
    if(elements instanceof Collection &&
       ((Collection<Object>)elements).isEmpty())
    {
      return f0.INSTANCE;
    }
    Object result = yieldAll(elements.iterator(), continuation);
    // Only the COROUTINE_SUSPENDED marker is passed back to the caller, and any other result
    // becomes f0.INSTANCE.
    if(result == b_2.getCOROUTINE_SUSPENDED())
    {
      return result;
    }
    return f0.INSTANCE;
  }

  /**
   * Yields a whole {@link Seq} to {@code this} {@link SequenceScope}.
   */
  public final Object yieldAll(Seq elements, d_2 continuation)
  {
    Object result = yieldAll(elements.iterator(), continuation);
    if(result == b_2.getCOROUTINE_SUSPENDED())
    {
      return result;
    }
    return f0.INSTANCE;
  }

  public abstract Object yieldAll(Iterator<Object> iterator, d_2 continuation);
}
