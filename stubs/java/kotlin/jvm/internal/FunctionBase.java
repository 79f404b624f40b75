package kotlin.jvm.internal;

import function.FunctionMarker;

/**
 * Stands for kotlin-stdlib's interface of this name (see CallableReference): a function object
 * that knows how many arguments it takes.
 */
public interface FunctionBase extends FunctionMarker {
    int getArity();
}
