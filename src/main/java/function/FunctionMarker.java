package function;

/**
 * Common type of the function objects in app.callbacks; it declares no members.
 */
public interface FunctionMarker {
}
