/*
 * Declares a FunctionMarker callback that takes six Object arguments and returns an Object.
 */
package app.callbacks;

import function.FunctionMarker;

public interface SixArgCallback extends FunctionMarker {
   Object invoke(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth);
}
