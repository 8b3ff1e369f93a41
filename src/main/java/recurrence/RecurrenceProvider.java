/*
 * Hands out one shared RepeatRuleCodec, created when getProvider first loads InstanceHolder.
 */
package recurrence;

import y9.GaldaZa;
import y9.RecurrenceRuleProvider;

public class RecurrenceProvider implements GaldaZa {
    @Override
    public RecurrenceRuleProvider getProvider() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder{
        public static final RecurrenceRuleProvider instance = new RepeatRuleCodec();
    }
}
