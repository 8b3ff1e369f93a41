/*
 * Orders binders in up to four ranks: conversations first, then relations with a nonzero social
 * type, then relations with social type zero, then everything else. Within a rank, the later
 * last-feed timestamp comes first. The checks run top to bottom, and the first one that matches
 * decides the result.
 */
package app.core;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.profile.UserProfileContract;

import java.util.Comparator;

public final class BinderComparator {

    static {
        Comparator<UserBinder> comparator = UserProfileContract.userComparator;
    }

    public static int compareBinders(UserBinder b1, UserBinder b2) {
        if (b1.isConversation() && b2.isConversation()) {
            // The arguments are swapped so that newer binders sort first. For example, b1 at 100
            // and b2 at 200 give Long.compare(200, 100) = 1, which places b2 ahead.
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        }
        if (b1.isConversation() && !b2.isConversation()) {
            return -1;
        }
        if (b1.isRelation() && b1.getSocialType() != 0 &&
                b2.isRelation() && b2.getSocialType() != 0) {
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        }
        if (b1.isRelation() && b1.getSocialType() != 0 &&
                !b2.isConversation() &&
                (!b2.isRelation() || (b2.isRelation() && b2.getSocialType() == 0))) {
            return -1;
        }
        if (b1.isRelation() && b1.getSocialType() == 0 &&
                b2.isRelation() && b2.getSocialType() == 0) {
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        }
        if (b1.isRelation() && b1.getSocialType() == 0 &&
                !b2.isConversation() && !b2.isRelation()) {
            return -1;
        }
        // Any remaining pair involving a conversation or relation sorts b2 first.
        if (b1.isConversation() || b1.isRelation()
                || b2.isConversation() || b2.isRelation()) {
            return 1;
        }

        // Neither side is a conversation or a relation, so only recency decides the order.
        return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
    }

}
