/*
 * Page fragment that FilePagerAdapter creates for each pager position. A screen share page gets a
 * ScreenShareView hooked to the meeting session's screen share provider in place of a factory-made
 * page. Sharing starts once the view exists if the fragment is user-visible, and onDestroyView
 * unhooks and releases the view.
 */
package fileshare;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.PageFactoryProvider;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.CorePageVO;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareView;
import com.belrazo.util.Log;

import meet.session.MeetSessionManager;

public class PageItemFragment extends PageFragment {

    private static final String TAG = PageItemFragment.class.getSimpleName();

    private ScreenShareView screenShareView;       //桌面共享页面
    private ScreenShareProvider screenShareProvider;

    /**
     * The position is always stored; only a PageEntity adds an entity parcel, a CorePageVO with
     * the page's id and its object id as name, so other entities arrive with the position alone.
     */
    public static PageItemFragment newInstance(EntityBase page, int position) {
        PageItemFragment item = new PageItemFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        if (page instanceof PageEntity) {
            CorePageVO vo = new CorePageVO();
            vo.setId(page.getId());
            vo.setName(page.getObjectId());
            args.putParcelable("entity", vo);
        }
        item.setArguments(args);
        return item;
    }

    @Override
    protected BasePageView createPageContainer(int type) {
        // type 80 is the screen share page, every other type comes from the page factory
        if (type != 80) {
            return PageFactoryProvider.getFactory().createPage(getContext(), type);
        } else {
            // The view is returned even with no session or provider, in which case nothing feeds
            // it.
            screenShareView = new ScreenShareView(getContext());
            if (MeetSessionManager.getInstance().getSession() != null) {
                screenShareProvider = MeetSessionManager.getInstance().getSession().getScreenShareProvider();
                if (screenShareProvider != null) {
                    screenShareProvider.setView(screenShareView);
                }
            }
            return screenShareView;
        }
    }

    @Override
    public void setPositionCommentEnabled(boolean positionCommentEnabled) {
        if(pageContainer != null){
            pageContainer.setPositionCommentEnable(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView mScreenShareProvider=" + screenShareProvider);
        // The provider is detached before the view is released, and both fields are nulled, so a
        // second call does nothing.
        if (screenShareProvider != null) {
            screenShareProvider.setView(null);
            screenShareProvider = null;
        }

        if (screenShareView != null) {
            screenShareView.release();
            screenShareView = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startScreenShareIfVisible();
        setPositionCommentEnabled(false);
    }

    /**
     * Does nothing unless the fragment is user-visible and this page built a screen share view.
     */
    private void startScreenShareIfVisible() {
        if (getUserVisibleHint()) {
            if (screenShareView != null) {
                screenShareView.startShare();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
