/*
 * Declares an untyped key-value store with clear, lookup, key listing, insertion and removal.
 */
package app.cache;

import java.util.Collection;

public interface KeyValueStore {
   void clear();

   Object get(Object key);

   Collection<?> keys();

   boolean put(Object key, Object value);

   Object remove(Object key);
}
