/*
 * The callbacks a presenter uses to move the invite screen through loading, showing, refreshing
 * and failing to get a link.
 */
package invite;

import com.belrazo.binder.ui.base.BaseView;

public interface InviteLinkView extends BaseView {

    /**
     * 邀请用户链接已刷新
     */
    void onInviteLinkRefreshed(boolean showToast);

    /**
     * 显示邀请用户链接
     */
    void showInviteLink(String inviteLink);

    /**
     * 加载中
     */
    void showLoading();

    /**
     * 展示获取邀请链接错误
     */
    void showInviteLinkError(int errorCode, boolean isRefresh);

}
