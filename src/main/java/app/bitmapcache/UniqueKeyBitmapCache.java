package app.bitmapcache;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import app.cache.KeyValueCache;

/**
 * Wraps another cache so that storing a key first drops an existing key the comparator calls
 * equal.
 */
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

    public Bitmap get(String str) {
        return (Bitmap) this.delegate.get(str);
    }

    @Override
    public Collection<String> keys() {
        return this.delegate.keys();
    }

    @Override
    public boolean put(Object obj, Object obj2) {
        return put((String) obj, (Bitmap) obj2);
    }

    public Bitmap remove(String str) {
        return (Bitmap) this.delegate.remove(str);
    }

    @Override
    public Object get(Object obj) {
        return get((String) obj);
    }

    public boolean put(String str, Bitmap bitmap) {
        String targetKey;
        // The scan and the removal hold the delegate's lock, so other code locking the delegate
        // cannot run between them.
        synchronized (this.delegate) {
            targetKey = null;
            Iterator<String> it = this.delegate.keys().iterator();
            while (true) {
                if (it.hasNext()) {
                    String next = it.next();
                    // The new key is the comparator's first argument; only the first match is
                    // removed.
                    if (this.keyComparator.compare(str, next) == 0) {
                        targetKey = next;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (targetKey != null) {
                this.delegate.remove(targetKey);
            }
        }
        // Stored under the new key, outside the lock; the delegate's result is returned as is.
        return this.delegate.put(str, bitmap);
    }

    @Override
    public Object remove(Object obj) {
        return remove((String) obj);
    }
}
