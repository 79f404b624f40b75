/*
 * Narrows KeyValueStore by redeclaring all five of its methods, with keys returning a raw
 * Collection.
 */
package app.cache;

import java.util.Collection;

public interface KeyValueCache extends KeyValueStore {
   @Override
   void clear();

   @Override
   Object get(Object key);

   @Override
   Collection keys();

   @Override
   boolean put(Object key, Object value);

   @Override
   Object remove(Object key);
}
