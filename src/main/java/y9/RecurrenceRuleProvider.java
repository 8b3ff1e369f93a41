package y9;

import com.belrazo.binder.ui.vo.RepeatEntity;

/**
 * Converts a meeting's repeat settings to rule text (RRULE without the "RRULE:" prefix) and back.
 */
public interface RecurrenceRuleProvider {

    String toRule(RepeatEntity repeatEntity);

    RepeatEntity parseRule(String repeatRule);

    // Other names callers use for the same two conversions.

    default String toRrule(RepeatEntity repeatEntity) {
        return toRule(repeatEntity);
    }

    default String buildRule(RepeatEntity repeatEntity) {
        return toRule(repeatEntity);
    }

    default String formatRrule(RepeatEntity repeatEntity) {
        return toRule(repeatEntity);
    }

    default RepeatEntity parseRrule(String repeatRule) {
        return parseRule(repeatRule);
    }

    default RepeatEntity getRepeatEntity(String repeatRule) {
        return parseRule(repeatRule);
    }
}
