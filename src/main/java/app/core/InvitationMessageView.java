/*
 * View contract that receives the invitation message to display.
 */
package app.core;

import com.belrazo.binder.ui.base.BaseView;

interface InvitationMessageView extends BaseView {

    void showInvitationMessage(String msg);

}
