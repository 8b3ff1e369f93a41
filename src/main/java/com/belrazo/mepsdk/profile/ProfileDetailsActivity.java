/*
 * Shows a user's profile as a stack of fragments in one container. The first screen is chosen from
 * the user passed in the launch intent, whether isMyself reports that user as the current one, and
 * a few flags. The static factories wrap the user as a parceled view object under "user" and add
 * those flags; onCreate unwraps it and adds the first fragment. Listener objects held in fields
 * open further fragments (edit, password, settings) on top, each added to the back stack. A
 * back-stack listener keeps only the topmost managed fragment visible and finishes when none
 * remain. On recreation, onCreate finds the restored fragments and gives them their listeners
 * again.
 */
package com.belrazo.mepsdk.profile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.R;

import app.binder.model.UserRelation;

import app.util.SnackbarUtil;

import app.evmetro.EvmeTroFragment;

import profile.contact.EditProfileFragment;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileDetailsActivity extends BaseActivity2 {

    /**
     * Each tag is a class simple name. isForeignTag compares fragments against these tags, so the
     * tags must stay distinct from each other and from any other fragment's tag.
     */
    private static final String detailsFragmentTag = ProfileDetailFragment.class.getSimpleName();
    private static final String editFragmentTag = EditProfileFragment.class.getSimpleName();
    private static final String accountFragmentTag = ProfileFragment2.class.getSimpleName();
    private static final String settingsFragmentTag = EvmeTroFragment.class.getSimpleName();
    private static final String passwordFragmentTag = ProfileFragment.class.getSimpleName();
    private static final String profileOptionsFragmentTag = InternalProfileDetailFragment.class.getSimpleName();

    /**
     * A UserRelation is wrapped as a UserRelationVO so onCreate can rebuild it with
     * toUserRelation; any other user becomes a UserObjectVO.
     */
    public static Intent createIntent(Context context, @NonNull UserBase contact) {
        Intent intent = new Intent(context, ProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle argument = new Bundle();
        if (contact instanceof UserRelation) {
            UserRelationVO contactVO = new UserRelationVO();
            contactVO.copyFrom((UserRelation) contact);
            argument.putParcelable("user", Parcels.wrap(contactVO));
        } else {
            UserObjectVO contactVO = new UserObjectVO();
            contactVO.copyFrom(contact);
            argument.putParcelable("user", Parcels.wrap(contactVO));
        }

        intent.putExtras(argument);
        return intent;
    }

    /**
     * from_account sends the current user to the account-options fragment in onCreate. There,
     * hide_change_password is not read; it only reaches the detail-fragment branches.
     */
    public static Intent createIntent(Context context, @NonNull UserBase body, boolean hideChangePassword) {
        Intent intent = createIntent(context, body);
        intent.putExtra("hide_change_password", hideChangePassword);
        intent.putExtra("from_account", true);
        return intent;
    }

    /**
     * With a null binder no BinderObjectVO key is written and onCreate passes a null binder. The
     * binder reaches the fragment only when the user is not the current one.
     */
    public static Intent createBinderIntent(Context context, @NonNull UserBase contact, Binder2 binder,
                                            boolean hideChatMeet, boolean hideEditButton) {
        Intent intent = createIntent(context, contact);
        if (binder != null) {
            intent.putExtra("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binder)));
        }
        intent.putExtra("hide_chat_meet", hideChatMeet);
        intent.putExtra("hide_edit_button", hideEditButton);

        return intent;
    }

    public static Intent createIntent(Context context, @NonNull UserBase contact, boolean hideChatMeet,
                                             boolean hideEditButton) {
        Intent intent = createIntent(context, contact);
        intent.putExtra("hide_chat_meet", hideChatMeet);
        intent.putExtra("hide_edit_button", hideEditButton);
        return intent;
    }

    /**
     * For the current user without from_account this opens ProfileFragment2. For other users
     * onCreate ignores it, though onViewAll still hands all extras to the settings fragment.
     */
    public static Intent createExternalIntent(Context context, @NonNull UserBase contact) {
        Intent intent = createIntent(context, contact);
        intent.putExtra("show_external", true);
        return intent;
    }

    /**
     * Opening the password screen adds it on top of the account screen with a back-stack entry, so
     * back returns to the account screen.
     */
    private final ProfileFragment2.ProfileListener accountListener = new ProfileFragment2.ProfileListener() {
        @Override
        public void onProfileClicked() {
            ProfileFragment passwordFragment = ProfileFragment.newInstance(false, true);
            passwordFragment.setActionListener(passwordListener);
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, passwordFragment, passwordFragmentTag).addToBackStack(null).commit();
        }

        @Override
        public void onHomeClicked() {
            onBackPressed();
        }
    };

    /**
     * This edit path adds EditProfileFragment without the custom animations the other two edit
     * paths use.
     */
    private final ProfileFragment.ProfileActionListener passwordListener = new ProfileFragment.ProfileActionListener() {
        @Override
        public void onEditClick() {
            EditProfileFragment profileFragment = new EditProfileFragment();
            profileFragment.setEditListener(editListener);
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, profileFragment, editFragmentTag).addToBackStack(null).commit();
        }

        @Override
        public void onBackClick() {
            onBackPressed();
        }
    };

    /**
     * Both actions add on top of the details screen with a back-stack entry. The settings fragment
     * receives the full launch extras as its arguments.
     */
    private final ProfileDetailFragment.ProfileDetailListener detailsListener = new ProfileDetailFragment.ProfileDetailListener() {
        @Override
        public void onEdit() {
            EditProfileFragment profileFragment = new EditProfileFragment();
            profileFragment.setEditListener(editListener);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit)
                    .add(R.id.layout_fragment, profileFragment, editFragmentTag).addToBackStack(null).commit();
        }

        @Override
        public void onViewAll() {
            EvmeTroFragment settingsFragment = new EvmeTroFragment();
            settingsFragment.setBackListener(settingsListener);
            settingsFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit)
                    .add(R.id.layout_fragment, settingsFragment, settingsFragmentTag).addToBackStack(null).commit();
        }

        @Override
        public void onBack() {
            onBackPressed();
        }
    };

    private final EditProfileFragment.Listener editListener = new EditProfileFragment.Listener() {
        @Override
        public void onSaved() {
            // The content view can be missing if the activity has no layout at this point; in that
            // case no snackbar is shown.
            View view = findViewById(android.R.id.content);
            if (view == null) {
                return;
            }
            SnackbarUtil.showResourceSnackbar(view, R.string.Edit_saved, 0);
        }

        @Override
        public void onDismiss() {
            onBackPressed();
        }
    };

    private final InternalProfileDetailFragment.ProfileDetailListener profileOptionsListener = new InternalProfileDetailFragment.ProfileDetailListener() {
        @Override
        public void onEdit() {
            EditProfileFragment profileFragment = new EditProfileFragment();
            profileFragment.setEditListener(editListener);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit)
                    .add(R.id.layout_fragment, profileFragment, editFragmentTag).addToBackStack(null).commit();
        }

        @Override
        public void onBack() {
            onBackPressed();
        }
    };

    /**
     * Back from settings goes through this activity's onBackPressed, which pops or finishes.
     */
    private final EvmeTroFragment.OnBackListener settingsListener = new EvmeTroFragment.OnBackListener() {
        @Override
        public void onBack() {
            onBackPressed();
        }
    };

    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager mgr = getSupportFragmentManager();
            // The manager's list is copied so fragments can be removed from it freely while
            // filtering out foreign ones.
            List<Fragment> fragments = new ArrayList<>(mgr.getFragments());
            Iterator<Fragment> iter = fragments.iterator();
            while (iter.hasNext()) {
                boolean foreign = isForeignTag(iter.next().getTag());
                if (foreign) {
                    iter.remove();
                }
            }

            FragmentTransaction ft;
            int size = fragments.size();
            // The last managed fragment is treated as the top. Example: details then edit gives
            // [details, edit], so edit is shown and details hidden. After a pop, [details] is
            // shown alone. An empty list closes the activity.
            if (size == 0) {
                finish();
            } else if (size > 1) {
                Fragment current = fragments.get(size - 1);
                Fragment last = fragments.get(size - 2);
                ft = mgr.beginTransaction().show(current);
                ft.hide(last).commit();
            } else {
                Fragment current = fragments.get(size - 1);
                ft = mgr.beginTransaction().show(current);
                ft.commit();
            }
        }
    };

    // True when the tag belongs to none of the fragments this activity manages
    private static boolean isForeignTag(String tag) {
        if (detailsFragmentTag.equals(tag)) {
            return false;
        }

        if (accountFragmentTag.equals(tag)) {
            return false;
        }

        if (settingsFragmentTag.equals(tag)) {
            return false;
        }

        if (editFragmentTag.equals(tag)) {
            return false;
        }

        if (profileOptionsFragmentTag.equals(tag)) {
            return false;
        }

        if (passwordFragmentTag.equals(tag)) {
            return false;
        }

        // A null tag matches none of the names above, so untagged fragments count as foreign and
        // are ignored.
        return true;
    }

    @Override
    public void onBackPressed() {
        FragmentManager mgr = getSupportFragmentManager();
        // onCreate adds the first screen with a back-stack entry, so one entry means only that
        // screen remains. Popping it would leave an empty container, so the activity finishes
        // instead.
        if (mgr.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            mgr.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mep_activity_profile_detail);

        FragmentManager fm = getSupportFragmentManager();
        // Registered before the first fragment is added, so that add already triggers the
        // show/hide pass.
        fm.addOnBackStackChangedListener(backStackListener);

        // After recreation the restored fragments no longer point at this activity's listener
        // fields, so each is matched by class and given its listener again.
        List<Fragment> fragmentList = fm.getFragments();
        if (fragmentList != null && fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ProfileFragment2) {
                    ((ProfileFragment2) fragment).setProfileListener(accountListener);
                } else if (fragment instanceof EditProfileFragment) {
                    ((EditProfileFragment) fragment).setEditListener(editListener);
                } else if (fragment instanceof EvmeTroFragment) {
                    ((EvmeTroFragment) fragment).setBackListener(settingsListener);
                } else if (fragment instanceof ProfileDetailFragment) {
                    ((ProfileDetailFragment) fragment).setDetailListener(detailsListener);
                } else if (fragment instanceof InternalProfileDetailFragment) {
                    ((InternalProfileDetailFragment) fragment).setOptionsListener(profileOptionsListener);
                } else if (fragment instanceof ProfileFragment) {
                    ((ProfileFragment) fragment).setActionListener(passwordListener);
                }
            }
        }

        // Null only when no fragment was restored, i.e. on first creation.
        Fragment target = fm.findFragmentById(R.id.layout_fragment);
        if (target == null) {
            Bundle args = getIntent().getExtras();
            if (args == null || !args.containsKey("user")) {
                // Without a user, nothing is added and nothing here finishes the activity, so it
                // stays open with an empty container.
                return;
            }

            Object vo = Parcels.unwrap(args.getParcelable("user"));
            if (vo == null) {
                return;
            }

            boolean asExternal = args.getBoolean("show_external", false);
            // Anything that is not a UserRelationVO is cast to UserObjectVO, which the factories
            // guarantee.
            UserBase user = vo instanceof UserRelationVO ? ((UserRelationVO) vo).toUserRelation() : ((UserObjectVO) vo).toUserObject();
            // For the current user the branches are tried in order: from_account, then
            // show_external, then basic type, then admin type, then the details screen. Example:
            // from_account and show_external both true gives the account-options fragment.
            if (user.isMyself()) {
                if (args.getBoolean("from_account", false)) {
                    InternalProfileDetailFragment fragment = InternalProfileDetailFragment.newInstanceWithAccount(false, true);
                    fragment.setOptionsListener(profileOptionsListener);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.layout_fragment, fragment, profileOptionsFragmentTag).addToBackStack(null).commit();
                } else if (asExternal) {
                    ProfileFragment2 accountFragment = new ProfileFragment2();
                    accountFragment.setProfileListener(accountListener);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.layout_fragment, accountFragment, accountFragmentTag).addToBackStack(null).commit();
                } else if (user.isBasicType()) {
                    InternalProfileDetailFragment fragment = InternalProfileDetailFragment.newInstance(true);
                    fragment.setOptionsListener(profileOptionsListener);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.layout_fragment, fragment, profileOptionsFragmentTag).addToBackStack(null).commit();
                } else if (user.isAdminType()) {
                    ProfileFragment fragment = ProfileFragment.newInstance(true);
                    fragment.setActionListener(passwordListener);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.layout_fragment, fragment, passwordFragmentTag).addToBackStack(null).commit();
                } else {
                    // hide_change_password defaults to true, so change password stays hidden
                    // unless the intent set it to false.
                    ProfileDetailFragment fragment = ProfileDetailFragment.newInstance(user, null, args.getBoolean("hide_chat_meet", false), args.getBoolean("hide_edit_button", false), args.getBoolean("hide_change_password", true));
                    fragment.setDetailListener(detailsListener);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.layout_fragment, fragment, detailsFragmentTag).addToBackStack(null).commit();
                }
            } else {
                boolean hideChatMeet = args.getBoolean("hide_chat_meet", false);
                boolean hideEditButton = args.getBoolean("hide_edit_button", false);
                boolean hideChangePassword = args.getBoolean("hide_change_password", true);
                // The binder is unwrapped only when the key is present, which happens when
                // createBinderIntent received a non-null binder.
                ProfileDetailFragment fragment = ProfileDetailFragment.newInstance(user,
                        args.containsKey("BinderObjectVO")
                                ? ((BinderObjectVO) Parcels.unwrap(args.getParcelable("BinderObjectVO"))).toBinderObject()
                                : null,
                        hideChatMeet, hideEditButton, hideChangePassword);
                fragment.setDetailListener(detailsListener);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.layout_fragment, fragment, detailsFragmentTag).addToBackStack(null).commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered so the fragment manager no longer calls back into this destroyed activity.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

}
