/*
 * Handles the first page of a paged, non-EXTERNAL search started by ContactListController.search.
 * The page is dropped when search mode has ended, or when the controller's current keyword or
 * scope no longer equals this callback's inherited label and item. Otherwise it goes to
 * showSearchPage, directly or after matching tag items are appended through SearchResultCallback.
 */
package contacts;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import app.callback.ProfileInteractorImpl;

import java.util.List;

class SearchCallback extends BaseListItem {
    final ContactListController outer;
    final boolean direct;
    final String keyword;
    final boolean fromStart;

    SearchCallback(ContactListController outer, String keyword,
                   MemberScope contactType, boolean direct, String keyword1, boolean fromStart) {
        super(keyword, contactType);
        this.outer = outer;
        this.direct = direct;
        this.keyword = keyword1;
        this.fromStart = fromStart;
    }

    @Override
    public void onUsersLoaded(@NonNull List<UserBase> searchedContacts,
                         boolean hasNext, long nextStartSequence) {
        if (!outer.searchMode) {
            Log.d(ContactListController.TAG, "search : mIsSearchModel" + outer.searchMode);
            if (outer.view != null) {
                outer.view.hideProgress();
            }
            return;
        }
        // Stale responses only hide progress, so a newer search's results are not overwritten.
        if (TextUtils.equals(outer.keyword, label)
                && outer.contactType == item) {
            // direct holds search's addInactive flag: when it is set, tag items are not fetched.
            if (direct) {
                outer.showSearchPage(searchedContacts, nextStartSequence, hasNext, keyword, fromStart);
            } else {
                app.callback.BinderController interactor = ProfileInteractorImpl
                        .getInstance();
                interactor.fetchTagItems(new SearchResultCallback(this, searchedContacts, nextStartSequence, hasNext));
            }
        } else {
            Log.d(ContactListController.TAG, "search : mKeyword + " + outer.keyword + " mCurrentType = "
                    + outer.contactType);
            if (outer.view != null) {
                outer.view.hideProgress();
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        if (outer.view != null) {
            outer.view.showError(errorCode, message);
        }
    }
}
