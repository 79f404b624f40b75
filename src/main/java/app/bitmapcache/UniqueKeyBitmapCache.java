/*
 * Wraps another KeyValueCache so that storing a bitmap first evicts an existing key that the
 * supplied comparator treats as equal to the new key. Reads, removals, clearing and key listing go
 * straight to the delegate. The Object overloads cast to String keys and Bitmap values and then
 * call the typed methods.
 */
package app.bitmapcache;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import app.cache.KeyValueCache;

public class UniqueKeyBitmapCache implements KeyValueCache {
    private final KeyValueCache delegate;
    private final Comparator keyComparator;

    public UniqueKeyBitmapCache(KeyValueCache cache, Comparator<String> comparator) {
        this.delegate = cache;
        this.keyComparator = comparator;
    }

    @Override
    public void clear() {
        this.delegate.clear();
    }

    public Bitmap get(String key) {
        return (Bitmap) this.delegate.get(key);
    }

    @Override
    public Collection<String> keys() {
        return this.delegate.keys();
    }

    @Override
    public boolean put(Object key, Object value) {
        return put((String) key, (Bitmap) value);
    }

    public Bitmap remove(String key) {
        return (Bitmap) this.delegate.remove(key);
    }

    @Override
    public Object get(Object key) {
        return get((String) key);
    }

    /**
     * The delegate's key set is scanned while holding the delegate's lock, and only the first key
     * comparing equal is removed. For example, with a case-insensitive comparator, putting "a.png"
     * after "A.PNG" removes "A.PNG" and then stores "a.png". The final put runs after the lock is
     * released.
     */
    public boolean put(String key, Bitmap bitmap) {
        String targetKey;
        synchronized (this.delegate) {
            targetKey = null;
            Iterator<String> it = this.delegate.keys().iterator();
            while (true) {
                if (it.hasNext()) {
                    String next = it.next();
                    if (this.keyComparator.compare(key, next) == 0) {
                        targetKey = next;
                        break;
                    }
                } else {
                    break;
                }
            }
            // When no key matches, nothing is removed and the put simply adds the new entry.
            if (targetKey != null) {
                this.delegate.remove(targetKey);
            }
        }
        return this.delegate.put(key, bitmap);
    }

    @Override
    public Object remove(Object key) {
        return remove((String) key);
    }
}
