/*
 * Declares a FunctionMarker callback that takes four Object arguments and returns an Object.
 */
package app.callbacks;

import function.FunctionMarker;

public interface FourArgCallback extends FunctionMarker {
   Object invoke(Object first, Object second, Object third, Object fourth);
}
