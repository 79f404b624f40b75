/*
 * Base for references to a mutable property read through one receiver argument. computeReflected
 * builds the reflected form through Reflection.mutableProperty1, and getGetter, getSetter_2 and
 * getDelegate forward to getReflected's result cast to g5.i_2. invoke passes its receiver to get,
 * which subclasses supply along with set.
 */
package kotlin.jvm.internal;

public abstract class MutablePropertyReference1 extends b0_2 implements g5.i_2 {
   protected g5.b_2 computeReflected() {
      return Reflection.mutableProperty1(this);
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

   public g5.m_2.a_2 getGetter() {
      ((g5.i_2)this.getReflected()).getGetter();
      return null;
   }

   public g5.i_2.a_2 getSetter_2() {
      ((g5.i_2)this.getReflected()).getSetter_2();
      return null;
   }

   public Object getDelegate(Object receiver) {
      // The receiver is handed on unchanged, so the delegate comes from that receiver's instance.
      return ((g5.i_2)this.getReflected()).getDelegate(receiver);
   }

   public abstract Object get(Object receiver);

   public abstract void set(Object receiver, Object value);

   public Object invoke(Object receiver) {
      // Calling the reference with one argument reads the property on that argument.
      return this.get(receiver);
   }

   public MutablePropertyReference1() {
   }

   public MutablePropertyReference1(Object receiver) {
      super(receiver);
   }

   public MutablePropertyReference1(Object receiver, Class owner, String name, String signature, int flags) {
      super(receiver, owner, name, signature, flags);
   }
}
