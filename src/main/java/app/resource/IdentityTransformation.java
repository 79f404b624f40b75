/*
 * A Glide Transformation that returns the given resource unchanged, shared as one instance through
 * get(). It writes nothing into the disk cache key, so applying it does not change how results are
 * cached.
 */
package app.resource;

import android.content.Context;

import java.security.MessageDigest;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

public final class IdentityTransformation implements Transformation {
    private static final Transformation IDENTITY = new IdentityTransformation();

    private IdentityTransformation() {
    }

    public static <T> IdentityTransformation get() {
        return (IdentityTransformation) IDENTITY;
    }

    @Override
    public Resource transform(Context context, Resource resource, int i, int i2) {
        return resource;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }
}
