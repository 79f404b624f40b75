package kotlin.jvm.internal;

import java.lang.reflect.Type;

/**
 * Stands for kotlin-stdlib's class of this name, with the members the project's own
 * kotlin.jvm.internal files use (see CallableReference). Without a full reflection library a
 * property reference is its own reflected form.
 */
public class Reflection {
    private Reflection() {
    }

    public static g5.h_2 mutableProperty0(MutablePropertyReference0 p) {
        return p;
    }

    public static g5.i_2 mutableProperty1(MutablePropertyReference1 p) {
        return p;
    }

    /**
     * The lambda's function type, e.g. "app.callbacks.OneArgCallback".
     */
    public static String renderLambdaToString(FunctionBase lambda) {
        Type[] interfaces = lambda.getClass().getGenericInterfaces();
        return interfaces.length > 0 ? interfaces[0].getTypeName() : lambda.getClass().getName();
    }
}
