package app.resource;

import android.content.Context;

import java.security.MessageDigest;

import u2.v_2;

public final class IdentityTransformation implements s2.m_2 {
    /**
     * A single shared instance; transform hands back the same resource it receives.
     */
    private static final s2.m_2 IDENTITY = new IdentityTransformation();

    private IdentityTransformation() {
    }

    public static <T> IdentityTransformation get() {
        return (IdentityTransformation) IDENTITY;
    }

    @Override
    public v_2 transform(Context context, v_2 resource, int i, int i2) {
        return resource;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }
}
