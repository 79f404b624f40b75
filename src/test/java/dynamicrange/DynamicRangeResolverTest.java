/*
 * Checks how DynamicRangeResolver merges the dynamic ranges of a set of capabilities into one, or
 * gives null when they cannot agree.
 */
package dynamicrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

import capability.VideoCapability;
import range.DynamicRangeSpec;

public class DynamicRangeResolverTest {

    /**
     * Arguments come in pairs, encoding then bit depth; each pair becomes a capability returning
     * that spec.
     */
    private static Set<VideoCapability> capabilities(int... encodingAndBitDepth) {
        Set<VideoCapability> set = new LinkedHashSet<>();
        for (int i = 0; i < encodingAndBitDepth.length; i += 2) {
            DynamicRangeSpec spec = new DynamicRangeSpec(encodingAndBitDepth[i], encodingAndBitDepth[i + 1]);
            set.add(() -> spec);
        }
        return set;
    }

    @Test
    public void mergesToTheRangeEveryCapabilityTakesOrNullOnAConflict() {
        // 0 takes any encoding, 2 gives way to 3; bit depth 0 takes 10.
        DynamicRangeSpec merged = DynamicRangeResolver.resolveDynamicRange(capabilities(0, 10, 2, 0, 3, 10));
        assertEquals(3, merged.getEncoding());
        assertEquals(10, merged.getBitDepth());

        // Bit depths 8 and 10 conflict.
        assertNull(DynamicRangeResolver.resolveDynamicRange(capabilities(0, 8, 0, 10)));
        // Encodings 2 and 1 conflict.
        assertNull(DynamicRangeResolver.resolveDynamicRange(capabilities(2, 0, 1, 0)));
        // An empty set also gives null.
        assertNull(DynamicRangeResolver.resolveDynamicRange(capabilities()));
    }
}
