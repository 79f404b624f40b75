/*
 * Declares a FunctionMarker callback that takes no arguments and returns an Object.
 */
package app.callbacks;

import function.FunctionMarker;

public interface NoArgCallback extends FunctionMarker {
   Object invoke();
}
