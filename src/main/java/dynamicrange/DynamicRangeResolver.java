/*
 * Combines the dynamic ranges of a set of video capabilities into one DynamicRangeSpec that all of
 * them accept. It returns null when the set is empty or the ranges conflict. resolveDynamicRange
 * collects each capability's range into a list, and mergeDynamicRanges folds encoding and bit
 * depth separately through mergeEncoding and mergeBitDepth, where 0 acts as a wildcard.
 */
package dynamicrange;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import range.DynamicRangeSpec;

import capability.VideoCapability;

public abstract class DynamicRangeResolver {

    public static DynamicRangeSpec resolveDynamicRange(@NonNull Set<VideoCapability> videoCapabilities) {
        List<DynamicRangeSpec> dynamicRanges = new ArrayList<>();
        for (VideoCapability capability : videoCapabilities) {
            dynamicRanges.add(capability.getDynamicRange());
        }
        return mergeDynamicRanges(dynamicRanges);
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    private static DynamicRangeSpec mergeDynamicRanges(@NonNull List<DynamicRangeSpec> dynamicRanges) {
        if (dynamicRanges.isEmpty()) {
            return null;
        }

        // The first range seeds the fold. With a single range the loop is skipped and a new spec
        // with the same encoding and bit depth is returned.
        DynamicRangeSpec resolved = dynamicRanges.get(0);
        Integer encoding = resolved.getEncoding();
        Integer bitDepth = resolved.getBitDepth();

        for (int i = 1; i < dynamicRanges.size(); i++) {
            DynamicRangeSpec dynamicRangeSpec = dynamicRanges.get(i);
            encoding = mergeEncoding(encoding, dynamicRangeSpec.getEncoding());
            bitDepth = mergeBitDepth(bitDepth, dynamicRangeSpec.getBitDepth());
            // Stops at the first conflict, so later ranges are never examined. Every encoding and
            // bit depth must be non-null, since the helpers call equals on both arguments.
            if (encoding == null || bitDepth == null) {
                return null;
            }
        }

        return new DynamicRangeSpec(encoding, bitDepth);
    }

    // 0 matches any encoding; 2 matches any encoding except 1
    @Nullable
    private static Integer mergeEncoding(Integer encoding1, Integer encoding2) {
        if (encoding1.equals(0)) {
            return encoding2;
        }
        if (encoding2.equals(0)) {
            return encoding1;
        }
        // For example, 2 and 3 gives 3, and 2 and 2 gives 2. But 2 and 1 fails both of these
        // branches and reaches the inequality check, which gives null.
        if (encoding1.equals(2) &&
                !encoding2.equals(1)) {
            return encoding2;
        }
        if (encoding2.equals(2) &&
                !encoding1.equals(1)) {
            return encoding1;
        }
        if (!encoding1.equals(encoding2)) {
            return null;
        }
        return encoding1;
    }

    // 0 matches any bit depth
    @Nullable
    private static Integer mergeBitDepth(Integer bitDepth1, Integer bitDepth2) {
        if (bitDepth1.equals(0)) {
            return bitDepth2;
        }
        if (bitDepth2.equals(0)) {
            return bitDepth1;
        }
        // For example, 0 and 10 gives 10, 8 and 8 gives 8, and 8 and 10 gives null.
        if (!bitDepth1.equals(bitDepth2)) {
            return null;
        }
        return bitDepth1;
    }

}
