/*
 * Concrete one-receiver mutable property reference whose constructors fill in owner class, name,
 * signature and flags.
 */
package kotlin.jvm.internal;

public class z_2 extends MutablePropertyReference1 {
   public z_2(g5.e_2 owner, String name, String signature) {
      // Flags become 1 when owner is not a g5.c_2 and 0 when it is; owner must be a
      // ClassBasedDeclarationContainer or the cast throws.
      super(CallableReference.NO_RECEIVER, ((ClassBasedDeclarationContainer)owner).getJClass(), name, signature, !(owner instanceof g5.c_2) ? 1 : 0);
   }

   /**
    * Caller supplies class and flags directly; no receiver is bound.
    */
   public z_2(Class jClass, String name, String signature, int flags) {
      super(CallableReference.NO_RECEIVER, jClass, name, signature, flags);
   }

   public z_2(Object receiver, Class jClass, String name, String signature, int flags) {
      super(receiver, jClass, name, signature, flags);
   }

   // Resolves the getter, then always throws.
   public Object get(Object receiver) {
      this.getGetter();
      throw null;
   }

   // Resolves the setter, then always throws.
   public void set(Object receiver, Object value) {
      this.getSetter_2();
      throw null;
   }
}
