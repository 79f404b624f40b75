/*
 * Base for lambda objects with an arity fixed at construction; toString renders the lambda through
 * Reflection.renderLambdaToString and rejects a null rendering.
 */
package kotlin.jvm.internal;

import java.io.Serializable;

public abstract class w_2 implements FunctionBase, Serializable {
   private final int arity;

   public w_2(int arity) {
      this.arity = arity;
   }

   public int getArity() {
      return this.arity;
   }

   public String toString() {
      String rendered = Reflection.renderLambdaToString(this);
      Intrinsics.checkNotNullExpressionValue(rendered, "renderLambdaToString(this)");
      return rendered;
   }
}
