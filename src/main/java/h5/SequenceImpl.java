/*
 * A package-private class that extends q_2 and adds only a public no-argument constructor.
 */
package h5;

class SequenceImpl extends q_2
{
  public SequenceImpl()
  {
  }
}
