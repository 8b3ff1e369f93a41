/*
 * Declares what the invite screen asks of its presenter: flags for the link and QR code features,
 * the org, inviter and portal names used in invite text, and loading or refreshing the link.
 */
package invite;

import com.belrazo.binder.ui.base.Presenter;

public interface InviteLinkPresenter extends Presenter<InviteLinkView, Boolean> {

    /**
     * 是否开启链接邀请用户功能
     */
    boolean isInviteLinkEnabled();

    /**
     * 是否已经生成了邀请用户链接
     */
    boolean hasInviteLink();

    /**
     * 重新生成邀请用户链接
     */
    void refreshInviteLink();

    /**
     * 获取portal名称
     */
    String getOrgName();

    /**
     * 获取用户名
     */
    String getInviterName();

    /**
     * 加载邀请用户链接
     */
    void loadInviteLink();

    /**
     * 是否开启二维码功能
     */
    boolean isQrCodeEnabled();

    /**
     * 获取portal地址
     */
    String getPortalUrl();

}
