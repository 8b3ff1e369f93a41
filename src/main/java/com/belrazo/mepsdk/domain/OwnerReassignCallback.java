/*
 * Continues the reassign flow once BinderActionUtil delivers a result. On success, the token and
 * the selected member's user ID go to updateBinderName on a repository built for the activity's
 * board. Error 120 shows the max-participants dialog; any other error shows a network-error dialog
 * whose retry relaunches the reassign pick.
 */
package com.belrazo.mepsdk.domain;

import android.content.DialogInterface;

import com.belrazo.binder.ui.util.UiUtils;

import app.callback.BinderRepository;
import app.callback.Callback;

import app.util.UserCapUtil;

class OwnerReassignCallback implements Callback<String> {
    final OpenChatSetting.ChatSettingActivity activity;

    OwnerReassignCallback(OpenChatSetting.ChatSettingActivity activity){
        this.activity=activity;
    }

    /**
     * The retry reuses the activity's current selectedMember, which stays set until a reassign
     * succeeds.
     */
    private void retryReassign(DialogInterface dialog,int which){
        activity.launchReassign(activity.selectedMember);
    }

    final void showReassignError(boolean networkError){
        UiUtils.showNetworkErrorDialog(activity,networkError,
                this::retryReassign,null);
    }

    @Override
    public void onCompleted(String token){
        new BinderRepository(activity.binderEntity)
                .updateBinderName(activity.selectedMember.getUserId(),
                        token,new ReassignResultCallback(this));
    }

    @Override
    public void onError(int errCode,String msg){
        if(errCode==120){
            UserCapUtil.showMaxParticipantsDialog(activity);
        }else{
            // An error code of 3000 sets the network-error flag for the dialog.
            showReassignError(errCode==3000);
        }
    }

}
