/*
 * Fills a mention adapter with a binder's members and bots, sorted by name. reloadMembers rebuilds
 * the member entries, reusing the adapter's existing objects by id, and queries presence only when
 * a member is new. reloadBots2 appends bots. Both turn off automatic notification, sort with one
 * shared comparator and then notify once. findMentionedNames maps the mention models still present
 * in a message's text to user ids, expanding teams into their members.
 */
package app.util;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.binder.model.Bot;
import app.binder.model.OrgInfo;
import app.binder.model.TeamGroup;
import app.board.SessionManager;
import app.board.helpers.CollectionUtils;
import app.callback.Callback;
import galdaza.MeetFeatureConfig;
import mention.MentionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Refresh members and bot list in mention adapter
 */
public class MemberListUpdater {
    public static final String TAG = "b1";


    /**
     * Orders members and bots by display name, ignoring case. Any other item sorts as an empty
     * name, so it comes before named ones.
     */
    private static final Comparator<Object> NAME_COMPARATOR = new Comparator<Object>() {
        private String sortNameOf(@NonNull Object object) {
            if (object instanceof UserBase) {
                return UserNameUtil.getNameOrDefault((UserBase) object);
            }
            if (object instanceof Bot) {
                return ((Bot) object).getName();
            }

            return "";
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            final String nlhs = sortNameOf(lhs);
            final String nrhs = sortNameOf(rhs);
            return nlhs.compareToIgnoreCase(nrhs);
        }
    };

    /** Shows every mention candidate again (the mention was cleared). */
    public static void reset(MentionAdapter adapter) {
        if (adapter != null) {
            adapter.filter("");
        }
    }

    public static void reloadMembers(MentionAdapter adapter, List<BoardUser> binderMembers) {
        if (adapter == null) {
            Log.e(TAG, "reloadBinderMembers(), adapter is null");
            return;
        }

        // A null or empty list leaves the adapter's current contents untouched.
        if (CollectionUtils.isEmpty(binderMembers)) {
            return;
        }

        // Captured before clear so that existing member objects can be found by id and re-added in
        // place of the new ones.
        Map<String, UserBase> oldMembers = mapMembersById(adapter);

        boolean needToRefreshPresence = false;

        // With notification held off, the clear, the adds and the sort lead to a single refresh at
        // notifyDataSetChanged.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (BoardUser user : binderMembers) {
            // Null entries, the current user and hidden users are not offered as mention
            // candidates.
            if (user == null || user.isMyself() || user.isHidden()) {
                continue;
            }

            boolean updated = false;
            // Team users and other users both go through updateMember.
            if (user.isTeamUser()) {
                updated |= updateMember(adapter, oldMembers, user);
            } else {
                if (user.isMyself()) {
                    continue;
                }
                updated |= updateMember(adapter, oldMembers, user);
            }
            // Becomes true once any member had no object with the same id before.
            needToRefreshPresence |= updated;
        }
        adapter.sort(NAME_COMPARATOR);
        adapter.notifyDataSetChanged();

        if (needToRefreshPresence) {
            // Presence is queried only when a new member was added.
            refreshMemberNames(adapter);
        }
    }

    /**
     * Appends to whatever the adapter already holds, without clearing or matching by id first. A
     * null or empty list changes nothing.
     */
    public static void reloadBots2(MentionAdapter adapter, List<Bot> bots) {
        if (adapter == null) {
            Log.e(TAG, "reloadBots(), adapter is null");
            return;
        }

        if (bots == null || bots.isEmpty()) {
            return;
        }

        adapter.setNotifyOnChange(false);
        for (Iterator<Bot> iterator = bots.iterator(); iterator.hasNext(); ) {
            Bot bot = iterator.next();
            if (bot == null) {
                // Null bots are also removed from the caller's list, so that list must be
                // modifiable.
                iterator.remove();
                continue;
            }

            adapter.add(bot);
        }

        adapter.sort(NAME_COMPARATOR);
        adapter.notifyDataSetChanged();
    }


    /**
     * Adds the previously held object when one shares newMember's id, otherwise newMember itself.
     * Returns true only in the second case.
     */
    private static boolean updateMember(@NonNull MentionAdapter adapter, @NonNull Map<String, UserBase> oldMembers, @NonNull UserBase newMember) {
        UserBase oldMember = oldMembers.get(newMember.getId());
        if (oldMember == null) {
            adapter.add(newMember);
            return true;
        } else {
            adapter.add(oldMember);
            return false;
        }
    }

    /**
     * Returns user ids in model order, keeping duplicates. A null list gives an empty result. A
     * model counts only if its "@" name still appears in messageText, so mentions deleted from the
     * text are dropped.
     */
    public static List<String> findMentionedNames(String messageText, ArrayList mentionedModels, UserBinder binder) {
        List<String> mentionedNames = new ArrayList<>();
        if (mentionedModels == null) {
            return mentionedNames;
        }

        if (!mentionedModels.isEmpty()) {
            String name;
            for (int i = 0; i < mentionedModels.size(); i++) {
                Object mentionModel = mentionedModels.get(i);
                if (mentionModel instanceof BoardUser) {
                    name = "@" + UserNameUtil.getDisplayNameForBinder((BoardUser) mentionModel, binder);
                    if (!messageText.contains(name)) {
                        continue;
                    }

                    // A team mention expands to its members' ids, leaving out the current user. A
                    // null team or member list adds nothing.
                    if (((BoardUser) mentionModel).isTeamUser()) {
                        TeamGroup orgInfo = ((BoardUser) mentionModel).getTeam();
                        if (orgInfo == null) {
                            continue;
                        }
                        List<OrgInfo> users = orgInfo.getMembers();
                        if (users == null) {
                            continue;
                        }
                        for (OrgInfo user : users) {
                            if (user == null || user.isMyself()) {
                                continue;
                            }
                            mentionedNames.add(user.getUserId());
                        }
                    } else {
                        mentionedNames.add(((BoardUser) mentionModel).getUserId());
                    }
                } else if (mentionModel instanceof OrgInfo) {
                    // OrgInfo models match on "@" followed by the name or email.
                    name = "@" + UserNameUtil.getNameOrEmail((UserBase) mentionModel);
                    if (!messageText.contains(name)) {
                        continue;
                    }

                    mentionedNames.add(((OrgInfo) mentionModel).getUserId());
                }
            }
        }
        return mentionedNames;
    }

    /**
     * Indexes the adapter's UserBase items by id, skipping bots and other types. A null item list
     * gives an immutable empty map, and a repeated id keeps the later item.
     */
    private static Map<String, UserBase> mapMembersById(@NonNull MentionAdapter adapter) {
        Map<String, UserBase> oldMembers = Collections.emptyMap();
        final List<Object> members = adapter.getItems();
        if (members != null) {
            oldMembers = new ArrayMap<>(members.size());
            for (Object user : members) {
                if (user instanceof UserBase) {
                    UserBase base = (UserBase) user;
                    oldMembers.put(base.getId(), base);
                }
            }
        }

        return oldMembers;
    }

    public static void refreshMemberNames(@NonNull final MentionAdapter adapter) {
        // Does nothing when the feature config does not allow presence.
        if (!MeetFeatureConfig.isPresenceAllowed()) {
            return;
        }
        final List<UserBase> members = new ArrayList<>(mapMembersById(adapter).values());
        // Queries presence for the adapter's current members and redraws on success. Errors are
        // ignored, and the list stays as it is.
        SessionManager.getInstance().getPresenceManager().queryPresenceForUsers(members, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }
}
