/*
 * Declares a FunctionMarker callback that takes three Object arguments and returns an Object.
 */
package app.callbacks;

import function.FunctionMarker;

public interface ThreeArgCallback extends FunctionMarker {
   Object invoke(Object first, Object second, Object third);
}
