/*
 * Declares an empty interface that adds nothing beyond extending FunctionMarker.
 */
package app.callbacks;

import function.FunctionMarker;

public interface CallbackTypeF extends FunctionMarker {
}
