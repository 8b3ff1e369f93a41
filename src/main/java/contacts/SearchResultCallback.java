/*
 * Completes a paged search page by appending the tag items whose name or email matches the
 * SearchCallback's keyword. It then hands the list and the page cursor to showSearchPage, so
 * paging continues from nextStartSequence.
 */
package contacts;

import app.binder.model.GroupMember;
import app.callback.Callback;
import util.StringUtils;
import app.util.UserNameUtil;

import java.util.List;

class SearchResultCallback implements Callback<List<GroupMember>> {
    final SearchCallback searchCallback;
    final List result;
    final long nextStartSequence;
    final boolean hasNext;

    SearchResultCallback(SearchCallback searchCallback, List result, long nextStartSequence, boolean hasNext) {
        this.searchCallback = searchCallback;
        this.result = result;
        this.nextStartSequence = nextStartSequence;
        this.hasNext = hasNext;
    }

    @Override
    public void onCompleted(List<GroupMember> tagItems) {
        for (GroupMember tagItem : tagItems) {
            String nameOrEmail = UserNameUtil.getNameOrEmail(tagItem);
            boolean match = StringUtils.matches(nameOrEmail,
                    this.searchCallback.keyword);
            if (match) {
                result.add(tagItem);
            }
        }
        // showSearchPage runs on success and on failure alike, so the page and the cursor are
        // applied even when tag items cannot be loaded.
        searchCallback.outer.showSearchPage(result, nextStartSequence, hasNext, searchCallback.keyword, searchCallback.fromStart);
    }

    @Override
    public void onError(int i, String s) {
        searchCallback.outer.showSearchPage(result, nextStartSequence, hasNext, searchCallback.keyword, searchCallback.fromStart);
    }
}
