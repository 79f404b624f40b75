/*
 * Base for references to a mutable property read with no receiver argument. computeReflected
 * builds the reflected form through Reflection.mutableProperty0, and getGetter, getSetter_2 and
 * getDelegate forward to getReflected's result cast to g5.h_2. invoke reads through get, which
 * subclasses supply along with set.
 */
package kotlin.jvm.internal;

public abstract class MutablePropertyReference0 extends b0_2 implements g5.h_2 {
   protected g5.b_2 computeReflected() {
      return Reflection.mutableProperty0(this);
   }

   // Resolves the typed getter; the result itself is not passed on.
   public g5.k_2.a_2 getGetter_2() {
      this.getGetter();
      return null;
   }

   // Resolves the typed setter; the result itself is not passed on.
   public g5.g_2.a_2 getSetter() {
      this.getSetter_2();
      return null;
   }

   public g5.l_2.a_2 getGetter() {
      ((g5.h_2)this.getReflected()).getGetter();
      return null;
   }

   public g5.h_2.a_2 getSetter_2() {
      ((g5.h_2)this.getReflected()).getSetter_2();
      return null;
   }

   public Object getDelegate() {
      // The cast throws ClassCastException if getReflected returns anything other than a g5.h_2.
      return ((g5.h_2)this.getReflected()).getDelegate();
   }

   public abstract Object get();

   public abstract void set(Object value);

   /**
    * Calling the reference with no arguments yields the property's current value.
    */
   public Object invoke() {
      return this.get();
   }

   public MutablePropertyReference0() {
   }

   public MutablePropertyReference0(Object receiver) {
      super(receiver);
   }

   public MutablePropertyReference0(Object receiver, Class owner, String name, String signature, int flags) {
      super(receiver, owner, name, signature, flags);
   }
}
