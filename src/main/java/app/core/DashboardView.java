/*
 * View contract for a dashboard screen that its presenter fills with quick, favorite and recent
 * links, members, binder feeds, a count, a badge and a QR bitmap. Because it extends PresenceView,
 * it must accept presence on its own as well as in the user-paired form declared here.
 */
package app.core;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import app.callback.PresenceInteractor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.dashboard.QuickLinkData;

import java.util.Collection;
import java.util.List;

public interface DashboardView extends PresenceView {

    void showQuickLinks(List<QuickLinkData> links);

    void showFavoriteLinks(List<QuickLinkData> links);

    void showMembers(Collection<UserBinder> members);

    void showBinder(CurrentUser binder);

    void showBinders(List<BinderFeed> list);

    void showCount(int count);

    void showRecentLinks(List<QuickLinkData> links);

    /**
     * Overload of the inherited single-argument showPresence; implementers must provide both.
     */
    void showPresence(@NonNull PresenceInteractor.PresenceData data, @NonNull CurrentUser user);

    void showBadge(int badge);

    void showEmpty();

    void hideLoading();

    void showQrCode(Bitmap bitmap, boolean visible);


    /** Hides the empty-state view; views without one ignore it. */
    default void hideEmpty() {
    }
}
