/*
 * Declares a FunctionMarker callback that takes two Object arguments and returns an Object.
 */
package app.callbacks;

import function.FunctionMarker;

public interface TwoArgCallback extends FunctionMarker {
   Object invoke(Object first, Object second);
}
