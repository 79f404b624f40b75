package s2;

import android.content.Context;

import java.security.MessageDigest;

import u2.v_2;

/**
 * Turns a loaded resource into another for the given output size, and feeds its identity into
 * the disk cache key.
 */
public interface m_2 {
    v_2 transform(Context context, v_2 resource, int outWidth, int outHeight);

    void updateDiskCacheKey(MessageDigest messageDigest);
}
