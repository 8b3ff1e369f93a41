/*
 * Returns a new list of the given members minus those whose cached user type is 100, keeping the
 * original order and leaving the input list unchanged.
 */
package app.board.helpers;

import app.binder.model.BoardUser;

import java.util.ArrayList;
import java.util.List;

public class MemberFilter {
    public static List<BoardUser> filterVisibleMembers(List<BoardUser> members) {
        List<BoardUser> visibleMembers = new ArrayList<>();
        for (BoardUser user : members) {
            if (user.getCachedUserType() != 100) {
                visibleMembers.add(user);
            }
        }
        return visibleMembers;
    }
}
