/*
 * Declares a FunctionMarker callback that takes one Object argument and returns an Object.
 */
package app.callbacks;

import function.FunctionMarker;

public interface OneArgCallback extends FunctionMarker {
   Object invoke(Object argument);
}
