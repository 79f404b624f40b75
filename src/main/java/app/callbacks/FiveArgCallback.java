/*
 * Declares a FunctionMarker callback that takes five Object arguments and returns an Object.
 */
package app.callbacks;

import function.FunctionMarker;

public interface FiveArgCallback extends FunctionMarker {
   Object invoke(Object first, Object second, Object third, Object fourth, Object fifth);
}
