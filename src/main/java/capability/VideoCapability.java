package capability;

import range.DynamicRangeSpec;

/**
 * What a video output can take; the resolver reads its dynamic range.
 */
public interface VideoCapability {
    DynamicRangeSpec getDynamicRange();
}
