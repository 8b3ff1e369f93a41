package y9;

/**
 * Source of the recurrence-rule codec used by meetings.
 */
public interface GaldaZa {
    RecurrenceRuleProvider getProvider();
}
