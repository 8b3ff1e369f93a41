/*
 * Handles broadcasts that carry the invite action and opens a screen with the broadcast's extras.
 * If the extra binder_search is true, it shows SelectMembersFragment inside a stack activity.
 * Otherwise it starts InviteActivity with the same extras copied in. Broadcasts with any other
 * action are ignored.
 */
package app.invite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.invitation.InviteActivity;

import core.IntentActions;
import app.selectmembers.SelectMembersFragment;

public class InviteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (IntentActions.INVITE_ACTION.equals(action)) {
            // A missing binder_search flag counts as false, which leads to the invite activity.
            if (intent.getExtras().getBoolean("binder_search", false)) {
                DimenUtil.startStackFragment(context, MXStackActivity.class, SelectMembersFragment.class.getName(), intent.getExtras());
            } else {
                Intent intentActivity = InviteActivity.createDefaultIntent(context);
                intentActivity.putExtras(intent.getExtras());
                context.startActivity(intentActivity);
            }
        }
    }

}
