package range;

/**
 * A dynamic range as an encoding and a bit depth; 0 in either stands for "any".
 */
public class DynamicRangeSpec {
    private final int encoding;
    private final int bitDepth;

    public DynamicRangeSpec(int encoding, int bitDepth) {
        this.encoding = encoding;
        this.bitDepth = bitDepth;
    }

    public int getEncoding() {
        return encoding;
    }

    public int getBitDepth() {
        return bitDepth;
    }
}
