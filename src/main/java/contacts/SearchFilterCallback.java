/*
 * Finishes a local EXTERNAL search: it appends the tag items whose name or email matches the
 * keyword to the sorted result list and shows it. If fetching tag items fails, the contacts found
 * so far are still shown.
 */
package contacts;

import app.binder.model.GroupMember;
import app.callback.Callback;
import util.StringUtils;
import app.util.UserNameUtil;

import java.util.List;

class SearchFilterCallback implements Callback<List<GroupMember>> {
    final ContactListController outer;
    final String keyword;
    final List result;

    SearchFilterCallback(ContactListController outer, String keyword, List result) {
        this.outer = outer;
        this.keyword = keyword;
        this.result = result;
    }

    @Override
    public void onCompleted(List<GroupMember> tagItems) {
        // Appending changes the result list passed in by loadLocalSearchResults; matching tag
        // items keep their fetch order after the sorted contacts.
        for (GroupMember tagItem : tagItems) {
            String nameOrEmail = UserNameUtil.getNameOrEmail(tagItem);
            boolean match = StringUtils.matches(nameOrEmail, keyword);
            if (match) {
                result.add(tagItem);
            }
        }
        if (outer.view != null) {
            outer.view.hideProgress();
            outer.view.setListItems(result);
        }
    }

    @Override
    public void onError(int i, String s) {
        if (outer.view != null) {
            outer.view.hideProgress();
            outer.view.setListItems(result);
        }
    }
}
