/*
 * Supplies the binder list for the selection screen from a binder cache. attachView stores the
 * view and loads at once. The list holds all cached binders and, when includeAcd is set, feed
 * binders whose board id matches a binder id among the completed items returned by the item
 * source. The combined list goes to the view through showBinders.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;

import app.binder.model.BinderEntity;
import app.binder.select.BinderSelectPresenter;
import app.binder.select.BinderSelectView;
import app.board.BinderCache;
import app.callback.Callback;
import app.callback.ItemSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectChannelPresenter implements BinderSelectPresenter {
    private final BinderCache dataSource;
    private final ItemSource session;
    private final boolean includeAcd;

    private BinderSelectView view;

    /**
     * includeAcd comes from the fragment's show_ACD argument.
     */
    SelectChannelPresenter(BinderCache dataSource, ItemSource session, boolean includeAcd) {
        this.dataSource = dataSource;
        this.session = session;
        this.includeAcd = includeAcd;
    }

    @Override
    public void setData(Void args) {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void attachView(BinderSelectView view) {
        this.view = view;
        // Loading dereferences the view, so it runs only after the view is stored; detachView only
        // clears the reference.
        loadBinders();
    }

    @Override
    public void detachView() {
        view = null;
    }

    private void loadBinders() {
        final List<UserBinder> binders = dataSource.getAllBinders();
        final Collection<UserBinder> result = new ArrayList<>(64);

        if (includeAcd) {
            final Collection<UserBinder> feedBinders = dataSource.getFeedBinders();
            session.loadCompletedItems(new Callback<List<BinderEntity>>() {
                @Override
                public void onCompleted(List<BinderEntity> payload) {
                    // For each entity with a non-empty binder id, the first feed binder with the
                    // same board id is added; for example, ids a, empty, b add the binders for a
                    // and b if the feed holds them. Errors are ignored and add nothing.
                    for (BinderEntity binderEntity : payload) {
                        String brdId = binderEntity.getBinderId();
                        if (TextUtils.isEmpty(brdId))
                            continue;

                        for (UserBinder binder : feedBinders) {
                            if (brdId.equals(binder.getBoardId())) {
                                result.add(binder);
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {}
            });
        }

        // Cached binders come first, followed by whatever result holds at this point.
        Collection<UserBinder> all = new ArrayList<>(binders.size() + result.size());
        all.addAll(binders);
        all.addAll(result);

        view.showBinders(all);
    }
}
