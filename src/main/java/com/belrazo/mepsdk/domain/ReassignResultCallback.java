/*
 * Ends the reassign flow. Success clears the activity's selected member and shows a snackbar on
 * the fragment container; failure reuses the owner callback's error dialog, with 3000 as the
 * network flag.
 */
package com.belrazo.mepsdk.domain;

import com.belrazo.mepsdk.R;

import app.callback.Callback;

import app.util.SnackbarUtil;

class ReassignResultCallback implements Callback<Void>{
      final OwnerReassignCallback reassignCallback;

      ReassignResultCallback(OwnerReassignCallback reassignCallback){
          this.reassignCallback=reassignCallback;
      }

      @Override
      public void onCompleted(Void token){
          // With selectedMember cleared, a later reassign result that arrives without a new launch
          // returns early.
          reassignCallback.activity.selectedMember =null;
          SnackbarUtil.showResourceSnackbar(reassignCallback.activity.findViewById(R.id.layout_fragment),
                  R.string.Actions_Reassigned,-1);
      }
      @Override
      public void onError(int reason,String extInfo){
          reassignCallback.showReassignError(reason==3000);
      }
  }
