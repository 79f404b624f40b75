/*
 * Checks that UniqueKeyBitmapCache keeps only the newest of the keys its comparator calls equal,
 * and leaves other keys alone.
 */
package app.bitmapcache;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import app.cache.KeyValueCache;

public class UniqueKeyBitmapCacheTest {

    @Test
    public void storingAKeyDropsTheStoredKeyTheComparatorCallsEqual() {
        Map<Object, Object> map = new LinkedHashMap<>();
        // The store is a plain map, so the keys left after the puts are exactly what the cache
        // kept.
        KeyValueCache store = new KeyValueCache() {
            public void clear() { map.clear(); }
            public Object get(Object key) { return map.get(key); }
            public Collection keys() { return map.keySet(); }
            public boolean put(Object key, Object value) { map.put(key, value); return true; }
            public Object remove(Object key) { return map.remove(key); }
        };
        // Keys are "path_WxH"; the comparator calls two sizes of one path equal.
        Comparator<String> samePath = Comparator.comparing(key -> key.substring(0, key.indexOf('_')));
        UniqueKeyBitmapCache cache = new UniqueKeyBitmapCache(store, samePath);

        cache.put("a.png_100x100", null);
        cache.put("b.png_100x100", null);
        // Same path as "a.png_100x100", so that key goes and this one stays; "b.png_100x100" is
        // untouched.
        cache.put("a.png_50x50", null);

        // Compared as sets, so the order keys() returns does not matter.
        assertEquals(new HashSet<>(Arrays.asList("b.png_100x100", "a.png_50x50")), new HashSet<>(cache.keys()));
    }
}
