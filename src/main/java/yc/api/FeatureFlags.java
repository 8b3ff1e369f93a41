package yc.api;

/**
 * Get remote feature information
 */
public interface FeatureFlags {

    /**
     * @param feature feature flag
     * @return feature flag value
     */
    String resolveValue(String feature);

    /**
     * Check if value of a feature equals to the given value exactly
     *
     * @param feature feature flag
     * @param value   a value to be compared with
     * @return true if equal, or false
     */
    boolean isValueEqual(String feature, String value);

    /**
     * Check if a feature is enabled.
     */
    boolean isEnabled(String feature);
}
