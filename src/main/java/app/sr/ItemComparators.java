/*
 * Orders binder entities by ascending sequence, comparing the longs directly so large values
 * cannot overflow.
 */
package app.sr;

import app.binder.model.BinderEntity;

public final class ItemComparators {
    public static final int compareByTime(BinderEntity v1, BinderEntity v2) {
        long time1 = v1.getSequence();
        long time2 = v2.getSequence();
        return time1 > time2 ? 1 : time1 == time2 ? 0 : -1;
    }
}
