/*
 * Shows the details of one meeting in a stacked fragment. start packs the meeting into the intent
 * as a wrapped UserBinderVO, together with the domain. onCreate and onNewIntent unpack them and
 * pass the binder to showMeetDetails, which adds the details fragment only when the container is
 * empty. Acting on a meeting in that fragment opens the pre-join screen with the stored domain. On
 * a new intent, the top back-stack entry is popped first, so the new meeting replaces the old one.
 */
package com.belrazo.mepwl.meet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class MeetInfoActivity extends MXStackActivity {

    private static final String TAG = "com.belrazo.mepwl.meet.MeetInfoActivity";

    private String domain;

    /**
     * Rebuilt from the parcel for each intent. When the extra is missing in onCreate it stays
     * null, and nothing is shown.
     */
    private UserBinder binder;

    /**
     * A null binder leaves out the UserBinderVO extra, so the new activity logs an error and shows
     * no details.
     */
    public static void start(Context context, UserBinder binder, String domain) {
        Intent intent = new Intent(context, MeetInfoActivity.class);
        Bundle bundle = new Bundle();
        if (binder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            // The binder is copied into a UserBinderVO, which Parcels.wrap makes parcelable; the
            // receiving side rebuilds a UserBinder from it.
            userBinderVO.copyFrom(binder);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        }
        bundle.putString("arg_domain", domain);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void showMeetDetails(UserBinder binder) {
        if (binder == null) {
            Log.e(TAG, "mUserBinder is null.");
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentById(R.id.layout_stack);
        // Adding only when the container is empty keeps a recreated activity, whose fragment the
        // manager restores, from stacking a second copy.
        if (fragment == null) {
            Fragment meetFragment =
                    MepClientInternal.createBinderFragment(
                            binder,
                            new ActionListener() {
                                @Override
                                public void onAction(View view, Object item) {
                                    if (item instanceof UserBinder) {
                                        UserBinder binder = (UserBinder) item;
                                        // Passes the stored domain and no URI, with the binder
                                        // from the tapped item.
                                        PreJoinMeetingActivity.startWithBinder(
                                                MeetInfoActivity.this, domain, null, binder);
                                    }
                                }
                            });
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.layout_stack, meetFragment, "MeetDetails");
            // Named MeetDetails on the back stack, so onNewIntent can pop this entry.
            ft.addToBackStack("MeetDetails");
            // Allows state loss, so the commit does not throw if it runs after the activity's
            // state has been saved.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_meet_info);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            domain = extras.getString("arg_domain");
            if (extras.containsKey("UserBinderVO")) {
                UserBinderVO userBinderVO =
                        Parcels.unwrap(extras.getParcelable("UserBinderVO"));
                binder = userBinderVO.toUserBinder();
            }
        }
        showMeetDetails(binder);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            domain = extras.getString("arg_domain");
            // If the new intent lacks the binder extra, the previous binder is kept and shown
            // again after the pop.
            if (extras.containsKey("UserBinderVO")) {
                UserBinderVO userBinderVO =
                        Parcels.unwrap(extras.getParcelable("UserBinderVO"));
                binder = userBinderVO.toUserBinder();
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        // Pops synchronously so findFragmentById finds the container empty and showMeetDetails
        // adds the new fragment.
        fm.popBackStackImmediate();
        showMeetDetails(binder);
    }
}
