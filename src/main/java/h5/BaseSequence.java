/*
 * An abstract class with no members that only extends u_2.
 */
package h5;

public abstract class BaseSequence extends u_2
{
}
