/*
 * Contract the member-requests screen calls into: bulk and single approve or deny of request
 * feeds, and the binder whose requests are shown; data setup and view attach come from Presenter.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

public interface MemberRequestsPresenter extends Presenter<MemberRequestsView, UserBinderVO> {

    void approveAllRequests2(List<BinderFeed> requests);
    void denyAllRequests2(List<BinderFeed> requests);

    void approveRequest(BinderFeed request);
    void denyRequest(BinderFeed request);

    Binder2 getBinder();
}
