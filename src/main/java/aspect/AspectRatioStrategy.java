/*
 * Immutable pair of a preferred aspect-ratio code and a fallback rule, each stored as an int. The
 * static block builds two shared presets that both use FALLBACK_RULE_AUTO and differ only in
 * preferred ratio, 0 or 1.
 */
package aspect;

public final class AspectRatioStrategy {
    public static final AspectRatioStrategy RATIO_16_9_FALLBACK_AUTO_STRATEGY;
    public static final AspectRatioStrategy RATIO_4_3_FALLBACK_AUTO_STRATEGY;
    public static final int FALLBACK_RULE_AUTO = 1;
    public static final int FALLBACK_RULE_NONE = 0;
    private final int fallbackRule;
    private final int preferredAspectRatio;

    /**
     * Neither argument is checked, so a fallback rule other than FALLBACK_RULE_NONE or
     * FALLBACK_RULE_AUTO is kept as given.
     */
    public AspectRatioStrategy(int preferredAspectRatio, int fallbackRule) {
        this.preferredAspectRatio = preferredAspectRatio;
        this.fallbackRule = fallbackRule;
    }

    public int getFallbackRule() {
        return this.fallbackRule;
    }

    public int getPreferredAspectRatio() {
        return this.preferredAspectRatio;
    }

    static {
        RATIO_4_3_FALLBACK_AUTO_STRATEGY = new AspectRatioStrategy(0, FALLBACK_RULE_AUTO);
        RATIO_16_9_FALLBACK_AUTO_STRATEGY = new AspectRatioStrategy(1, FALLBACK_RULE_AUTO);
    }
}
