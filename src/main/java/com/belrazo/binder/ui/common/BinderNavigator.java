/*
 * Static router that turns binder entities, feed items and call objects into intents and starts
 * the matching screens. Some screen classes come from an int-keyed registry filled in the static
 * block and extendable through registerActivityClass; key 8 is the host activity that receives a
 * fragment class name and its arguments as extras. Flow items are dispatched on getBaseObjectType
 * to a detail fragment or to the page viewer, and type 60 goes to a registered listener or
 * launcher instead. Most page-viewer and sign paths end in startActivityChecking2FA, which lets a
 * controller registered for the binder hold the launch before startActivity runs. Many public
 * methods are thin overloads that fill in defaults and forward to another one.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipActivity;
import com.belrazo.binder.ui.webnote.WebNoteActivity;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import action.ActionDetailsFragment;
import app.call.CallRingingActivity;
import core.AppContext;
import app.esign.ui.SignatureDetailFragment;
import binder.filedetail.FileDetailFragment;
import app.meet.incoming.IncomingMeetActivity;
import app.meet.incoming.RingCallManager;
import app.binder.model.FeedItem;
import app.binder.model.MeetDetails;
import app.position.PositionCommentFragment;
import app.binder.process.TransactionDetailsFragment;
import app.textmessage.TextMessageDetailFragment;
import todo.TodoDetailsFragment;
import app.util.BinderUtil2;

public class BinderNavigator {

    private static final String TAG = BinderNavigator.class.getSimpleName();
    /**
     * Maps integer keys to activity classes. SparseArray.get returns null for a key that was never
     * put, and getActivityClass turns that into an exception. Keys 8 and 25 both start out mapped
     * to MXStackActivity.
     */
    private static SparseArray<Class> activityClasses = new SparseArray<Class>();

    static {
        // Built-in entries, loaded once when the class is initialised. A registerActivityClass
        // call with the same key replaces them, so keys 8 and 25 can later point to different
        // classes.
        activityClasses.put(4, LiveMeetActivity.class);
        activityClasses.put(5, MeetRingActivity.class);
        activityClasses.put(7, PagerActivity.class);
        activityClasses.put(8, MXStackActivity.class);
        activityClasses.put(9, WebClipActivity.class);
        activityClasses.put(10, WebNoteActivity.class);
        activityClasses.put(17, CallRingingActivity.class);
        activityClasses.put(25, MXStackActivity.class);
    }

    /**
     * Hook for screens that are started by other code rather than by an intent built here.
     * navigateToFlow passes the context and its prepared argument bundle to the launcher that
     * AppContext.getMeetDetailLauncher returns for flow type 60.
     */
    public interface LaunchCallback {
        public void launch(Context context, Bundle bundle);
    }

    /**
     * Adds or replaces the class for a key. navigateToFlow, navigateToExitPlaceholder and
     * navigateToFragment all read key 8 at call time, so replacing it changes where those methods
     * send the user. Methods that name MXStackActivity directly are not affected.
     */
    public static void registerActivityClass(int key, Class clz)
    {
        activityClasses.put(key, clz);
    }

    public static Class getActivityClass(int key)
    {
        Class cls = activityClasses.get(key);
        // Fails fast with IllegalArgumentException instead of returning null, so callers can pass
        // the result straight to new Intent. For example, an unregistered key 3 throws with the
        // message "Class not found for #3".
        if (null == cls) {

            throw new IllegalArgumentException(String.format("Class not found for #%d", key));
        }

        return cls;
    }

    public static void navigateToExit(Context context) {

        ExitActivity.exitApp(context);
    }

    /**
     * The three startLiveMeetType methods differ only in the last argument given to
     * LiveMeetActivity.createFloatingIntent (0, 1 or 2). Each of them does nothing when context is
     * null.
     */
    public static void startLiveMeetType0(Context context, Bundle args, int orientation)
    {
        if (null != context) {
            Intent intent = LiveMeetActivity.createFloatingIntent(context, args, orientation, 0);
            context.startActivity(intent);
        }
    }

    public static void startLiveMeetType1(Context context, Bundle args, int orientation)
    {
        if (null != context) {
            Intent intent = LiveMeetActivity.createFloatingIntent(context, args, orientation, 1);
            context.startActivity(intent);
        }
    }

    public static void startLiveMeetType2(Context context, Bundle args, int orientation)
    {
        if (null != context) {
            Intent intent = LiveMeetActivity.createFloatingIntent(context, args, orientation, 2);
            context.startActivity(intent);
        }
    }

    /**
     * Opens SignatureDetailFragment in MXStackActivity through DimenUtil.startFragmentActivity. It
     * passes the binder id and a BinderFileVO copied from the signature file, wrapped by Parceler
     * so it can travel in the bundle. MXStackActivity is named directly here, not looked up under
     * key 8.
     */
    public static void navigateToBinderFile(Context context, String binderId, SignatureFile binderFile) {
        Bundle bundle = new Bundle();
        bundle.putString("binderId", binderId);

        BinderFileVO vo = new BinderFileVO();
        vo.copyFrom(binderFile);
        bundle.putParcelable("BinderFileVO", Parcels.wrap(vo));
        DimenUtil.startFragmentActivity(context, MXStackActivity.class, SignatureDetailFragment.class.getName(), bundle, SignatureDetailFragment.LOG_TAG);
    }

    /**
     * Same launch as navigateToBinderFile, plus the arg_start_from_tag and feed_sequence values
     * for the fragment to read.
     */
    public static void navigateToBinderFileAtTag(Context context, String binderId, SignatureFile binderFile, int tag, long feedSN) {
        Bundle bundle = new Bundle();
        bundle.putString("binderId", binderId);
        bundle.putInt("arg_start_from_tag", tag);
        bundle.putLong("feed_sequence", feedSN);

        BinderFileVO vo = new BinderFileVO();
        vo.copyFrom(binderFile);
        bundle.putParcelable("BinderFileVO", Parcels.wrap(vo));
        DimenUtil.startFragmentActivity(context, MXStackActivity.class, SignatureDetailFragment.class.getName(), bundle, SignatureDetailFragment.LOG_TAG);
    }

    /**
     * Builds the intent by hand for the key 8 activity. The fragment class name goes into
     * primary_fragment_clazz and the args bundle into primary_fragment_args, which is left out
     * when args is null. force_fullscreen is always true here, unlike navigateToFragment, which
     * goes through DimenUtil.startFragment.
     */
    public static void navigateToExitPlaceholder(Context context, Class<? extends Fragment> clz, Bundle args) {
        Intent intent = new Intent(context, getActivityClass(8));
        intent.putExtra("force_fullscreen", true);

        final String placeholder = clz.getName();
        if (!TextUtils.isEmpty(placeholder)) {
            intent.putExtra("primary_fragment_clazz", clz.getName());
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }

        // Starting an activity from a non-Activity context such as the Application needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws. An Activity context keeps the new
        // screen in its own task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * Shows the ringing screen for an incoming meet. Only a UserBinder with a meet session key, or
     * a MeetDetails with a meet key, gets past the check. Any other entity, or a null key, logs a
     * warning and returns before any intent is built.
     */
    public static void navigateToRing(Context context, EntityBase entity, String fromInfo, String accountId, RingCallManager.CallType type, boolean isEnableRingDirectly, boolean isFromNormalMIA)
    {
        MeetDetails meetBinderObject = null;
        String sessionKey = null;
        if (entity instanceof UserBinder) {
            sessionKey = ((UserBinder)entity).getMeetSessionKey();
        }
        else if (entity instanceof MeetDetails) {
            sessionKey = ((MeetDetails) entity).getMeetKey();
        }

        if (sessionKey == null) {
            Log.w(TAG, "navigateToRing: invalid meet object!");
            return;
        }

        Log.i(TAG, "navigateToRing: accountId={}, type={}, autoAccept={}, isFromNormalMIA={}", accountId, type, isEnableRingDirectly, isFromNormalMIA);
        if (null != context) {
            Intent intent = IncomingMeetActivity.createIntent(context, fromInfo, accountId);
            // setFlags replaces every flag the intent already carries with FLAG_ACTIVITY_NEW_TASK
            // alone, so the screen can be started from any context, including the Application.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The entity is copied into a value object and wrapped with Parceler. The extra name,
            // UserBinderVO or MeetBinderObjectVO, tells the receiver which of the two kinds it
            // got.
            if (entity instanceof UserBinder) {
                UserBinderVO object = new UserBinderVO();
                object.copyFrom((UserBinder)entity);
                intent.putExtra("UserBinderVO", Parcels.wrap(object));
            } else if (entity instanceof MeetDetails) {
                meetBinderObject = (MeetDetails) entity;
                MeetBinderObjectVO object = MeetBinderObjectVO.copyFrom(meetBinderObject);
                intent.putExtra("MeetBinderObjectVO", Parcels.wrap(object));
            }
            // account_id is added only when accountId is non-empty, so
            // navigateToRingWithoutAccount, which passes null, never sets this extra here.
            if (!TextUtils.isEmpty(accountId)) {
                intent.putExtra("account_id", accountId);
            }
            intent.putExtra("ring_type", type);
            intent.putExtra("auto_accept", isEnableRingDirectly);
            intent.putExtra("fromNormalMIA", isFromNormalMIA);
            context.startActivity(intent);
        }
    }

    public static void navigateToRingWithoutAccount(Context context, EntityBase entity, String fromInfo, RingCallManager.CallType type, boolean isEnableRingDirectly)
    {
        // Forwards with accountId null and isFromNormalMIA false.
        navigateToRing(context, entity, fromInfo, null, type, isEnableRingDirectly, false);
    }

    /**
     * navigateToLiveMeet, navigateToMeetCall and navigateToMeet each build the intent with
     * LiveMeetActivity.createIntent and differ in its last argument: 2, 1 and 0 respectively. The
     * last two also attach the call or meet object under call_item when it is not null.
     */
    public static void navigateToLiveMeet(Context context, Bundle args)
    {
        if (null != context) {
            Intent intent = LiveMeetActivity.createIntent(context, args, 2);
            context.startActivity(intent);
        }
    }

    public static void navigateToMeetCall(Context context, Call meet, Bundle args)
    {
        if (null != context) {
            Intent intent = LiveMeetActivity.createIntent(context, args, 1);
            if (null != meet) {
                intent.putExtra("call_item", meet);
            }
            context.startActivity(intent);
        }
    }

    public static void navigateToMeet(Context context, Meet meet, Bundle args)
    {
        if (null != context) {
            Intent intent = LiveMeetActivity.createIntent(context, args, 0);
            if (null != meet) {
                intent.putExtra("call_item", meet);
            }
            context.startActivity(intent);
        }
    }

    public static void openLiveMeet()
    {
        // Uses the application context from AppContext, so FLAG_ACTIVITY_NEW_TASK is required.
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing LiveMeetActivity in that task to the front
        // and finishes the activities above it, instead of stacking a second copy.
        Intent it = new Intent(AppContext.getContext(), LiveMeetActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AppContext.getContext().startActivity(it);
    }

    public static void navigateToIncomingCall(Context context, Call call, Bundle args)
    {
        // The ringing screen is shown only when LiveMeetManager reports no meet in progress and
        // nothing already ringing. Otherwise the call is dropped here with a warning, so a second
        // call never covers an active meet or ring.
        if ( !LiveMeetManager.isMeetInProgress() && !LiveMeetManager.isAlreadyRinging()) {

            Log.i(TAG, "navigateToIncomingCall");
            if (null != context) {
                Intent intent = CallRingingActivity.createIntent(context, call);
                // Caller extras are merged after createIntent, so a key in args with the same name
                // replaces the value createIntent set.
                if (null != args) {
                    intent.putExtras(args);
                }
                context.startActivity(intent);
            }
        }
        else {

            Log.w(TAG, "navigateToIncomingCall: meet existing");
        }
    }

    /**
     * Opens a flow reached from a feed entry, with two-pane enabled. Only a feed of type 102 also
     * carries a BinderFeedVO copy in the arguments. For every other type the detail screen
     * receives just the flow and the keyboard flag.
     */
    public static void navigateToFlowFromFeed(Context context, BinderFeed binderFeed, boolean showKeyboard) {
        Bundle args = new Bundle();
        FeedItem binderFlow = binderFeed.getFlow();
        if (binderFeed.getType() == 102) {
            BinderFeedVO vo = new BinderFeedVO();
            vo.copyFrom(binderFeed);
            args.putParcelable("BinderFeedVO", Parcels.wrap(vo));
        }
        args.putBoolean("arg_flow_detail_show_keyboard", showKeyboard);
        navigateToFlow(context, binderFlow, args, true);
    }

    /**
     * The navigateToFlow helpers below differ only in which bundle they pass and in the
     * enableTwoPane value. All of them end in navigateToFlow.
     */
    public static void navigateToFlowWithKeyboard(Context context, FeedItem binderFlow, boolean showKeyboard) {
        Bundle args = new Bundle();
        args.putBoolean("arg_flow_detail_show_keyboard", showKeyboard);
        navigateToFlow(context, binderFlow, args, true);
    }

    public static void navigateToFlowDefault(Context context, FeedItem binderFlow, Bundle args) {
        navigateToFlow(context, binderFlow, args, true);
    }

    /**
     * Unlike the other helpers, this one and navigateToFlowWithKeyboardOption pass on the caller's
     * enableTwoPane. With false, flows of type 20 or 70 open a detail fragment in the key 8
     * activity instead of the page viewer.
     */
    public static void navigateToFlowWithOptions(Context context, FeedItem binderFlow, boolean showKeyboard, boolean enableTwoPane, boolean showBinderName) {
        Bundle args = new Bundle();
        args.putBoolean("arg_flow_detail_show_keyboard", showKeyboard);
        args.putBoolean("arg_flow_detail_show_binder_name", showBinderName);
        navigateToFlow(context, binderFlow, args, enableTwoPane);
    }

    public static void navigateToFlowWithKeyboardOption(Context context, FeedItem binderFlow, boolean showKeyboard, boolean enableTwoPane) {
        navigateToFlowWithOptions(context, binderFlow, showKeyboard, enableTwoPane, false);
    }

    /**
     * Opens a flow in HalfFlowDetailActivity. Only base object types 20, 50 and 70 map to a
     * fragment. Any other type launches nothing unless the position-comment rule below applies,
     * although args is still filled in.
     */
    public static void navigateToHalfFlow(Context context, FeedItem binderFlow, Bundle args) {

        Log.i(TAG, "navigateToHalfFlow");

        if (binderFlow == null) {

            Log.w(TAG, "navigateToHalfFlow: no binder flow object!");
            return;
        }

        int flowType = binderFlow.getBaseObjectType();

        String flowTag;
        String flowDetailFragmentName = null;

        switch (flowType) {
            case 20:
                flowDetailFragmentName = FileDetailFragment.class.getName();
                flowTag = FileDetailFragment.TAG;
                break;

            case 50:
                flowDetailFragmentName = SignatureDetailFragment.class.getName();
                flowTag = SignatureDetailFragment.LOG_TAG;
                break;

            case 70:
                flowDetailFragmentName = binder.filedetail2.FileDetailFragment.class.getName();
                flowTag = binder.filedetail2.FileDetailFragment.TAG;
                break;

            default:
                // Types other than 20, 50 and 70 get a tag but no fragment name, and that null
                // name is what stops the launch at the end.
                flowTag = "AbsFlowDetailsFragment";
                break;
        }

        // For Position comment
        if (TextUtils.isEmpty(binderFlow.getId()) && args != null && args.containsKey("x")) {
            // A flow without an id whose args contain x is treated as a position comment, whatever
            // its type. For example, type 40 with an empty id and x in args opens
            // PositionCommentFragment rather than nothing.
            flowDetailFragmentName = PositionCommentFragment.class.getName();
            flowTag = PositionCommentFragment.TAG;
        }

        BinderFlowVO binderFlowVo = new BinderFlowVO();
        binderFlowVo.copyFrom(binderFlow);
        // A null args is replaced here. A caller's bundle, though, is changed in place: it
        // receives the flow copy and the three flags below.
        if (args == null) {
            args = new Bundle();
        }

        args.putParcelable("BinderFlowVO", Parcels.wrap(binderFlowVo));
        // Fixed flags for the fragment: arg_flow_show_base_info is false, while
        // extra_need_clear_focus_for_edittext and arg_flow_show_is_half are true.
        args.putBoolean("arg_flow_show_base_info", false);
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putBoolean("arg_flow_show_is_half", true);

        if (null != flowDetailFragmentName) {
            // Launches through DimenUtil.startFragmentActivity with the fragment name and tag
            // chosen above.
            DimenUtil.startFragmentActivity(context, HalfFlowDetailActivity.class, flowDetailFragmentName, args, flowTag);
        }
    }

    /**
     * Main dispatcher for flow items. With enableTwoPane and a type 20 or 70 flow, the base object
     * opens in the page viewer's comment mode. Every other case first checks that the binder is
     * not blocked, then picks a detail fragment by type and starts the key 8 activity; type 60 is
     * instead handed to a listener or launcher.
     */
    public static void navigateToFlow(Context context, FeedItem binderFlow, Bundle args, boolean enableTwoPane) {

        Log.i(TAG, "navigateToFlow");

        if (binderFlow == null) {

            Log.w(TAG, "navigateToFlow: no binder flow object!");
            return;
        }

        int flowType = binderFlow.getBaseObjectType();

        // Two-pane branch. A PageEntity contributes its BinderFile, a BinderFile is used as is,
        // and any other base object leaves binderFile null, so no folder is passed along.
        if (enableTwoPane && (flowType == 20 || flowType == 70)) {

            Binder2 binder2 = new Binder2();
            binder2.setObjectId(binderFlow.getBinderId());

            BinderFile binderFile = null;
            EntityBase entityBase = binderFlow.getBaseObject();

            if (entityBase instanceof PageEntity) {
                binderFile = ((PageEntity)entityBase).getBinderFile();
            } else if (entityBase instanceof BinderFile) {
                binderFile = (BinderFile) entityBase;
            }

            BinderFolder binderFolder = null;
            if (binderFile != null) {
                binderFolder = binderFile.getParentFolder();
                // The binder id is written into the parent folder's and the base object's object
                // ids. This changes the objects the flow holds before they go to
                // navigateToCommentAtPageView2.
                if (binderFolder != null) {
                    binderFolder.setObjectId(binderFlow.getBinderId());
                }
            }
            if (entityBase != null) {
                entityBase.setObjectId(binderFlow.getBinderId());
            }

            // navigateToCommentAtPageView2 rejects a base object that is neither a PageEntity nor
            // a BinderFile, so such a flow only logs a warning there.
            BinderNavigator.navigateToCommentAtPageView2(context, binder2, binderFolder, entityBase, args);

        } else {

            // A Binder2 carrying only the flow's binder id is enough for
            // BinderUtil2.isBinderBlocked. A blocked binder ends navigation silently, before any
            // fragment is chosen.
            Binder2 binder2 = new Binder2();
            binder2.setObjectId(binderFlow.getBinderId());
            if (BinderUtil2.isBinderBlocked(binder2)) {
                return;
            }

            String flowDetailFragmentName = null;

            // Types without a case here, such as 60, leave the fragment name null. Type 60 is
            // handled separately below, and any other unmatched type starts nothing unless the
            // position-comment rule sets a name.
            switch (flowType)
            {
                case 10:
                    flowDetailFragmentName = TextMessageDetailFragment.class.getName();
                    break;

                case 20:
                {
                    flowDetailFragmentName = FileDetailFragment.class.getName();
                    break;
                }
                case 30:
                {
                    flowDetailFragmentName = PositionCommentFragment.class.getName();
                    break;
                }
                case 40:
                    flowDetailFragmentName = TodoDetailsFragment.class.getName();
                    break;

                case 50:
                {
                    flowDetailFragmentName = SignatureDetailFragment.class.getName();
                    break;
                }
                case 70:
                {
                    flowDetailFragmentName = binder.filedetail2.FileDetailFragment.class.getName();
                    break;
                }
                case 80:
                {
                    // Flows of type 80 split on BinderTransaction.getType. Any non-zero type opens
                    // ActionDetailsFragment, with the break inside the if leaving the switch at
                    // once. Type 0, or a base object that is not a BinderTransaction, falls
                    // through to TransactionDetailsFragment.
                    EntityBase entityBase = binderFlow.getBaseObject();
                    if (entityBase instanceof BinderTransaction) {
                        if (((BinderTransaction) entityBase).getType() != 0) {
                            flowDetailFragmentName = ActionDetailsFragment.class.getName();
                            break;
                        }
                    }
                    flowDetailFragmentName = TransactionDetailsFragment.class.getName();
                    break;
                }
            }

            // For Position comment
            if (TextUtils.isEmpty(binderFlow.getId()) && args != null && args.containsKey("x"))
                flowDetailFragmentName = PositionCommentFragment.class.getName();

            BinderFlowVO binderFlowVo = new BinderFlowVO();
            binderFlowVo.copyFrom(binderFlow);
            // As in navigateToHalfFlow, a caller's args bundle is updated in place rather than
            // copied.
            if (args == null) {
                args = new Bundle();
            }
            args.putParcelable("BinderFlowVO", Parcels.wrap(binderFlowVo));
            args.putBoolean("extra_need_clear_focus_for_edittext", true);

            // Type 60 does not use the fragment name. When the base object is a UserBinder and a
            // listener is registered under MeetViewListener with a null key, that listener is sent
            // a MeetImpl built from the UserBinder and navigation stops. Otherwise the AppContext
            // launcher gets the context and args; if none is set, nothing opens.
            if (flowType == 60) {
                EntityBase entityBase = binderFlow.getBaseObject();
                ActionListener listener = (ActionListener) ActionListenerManager.getInstance().getObject(null, "MeetViewListener");

                if (null != listener && entityBase instanceof UserBinder) {

                    Log.i(TAG, "Show meet detail: notify callback");
                    listener.onAction(null, new MeetImpl((UserBinder) entityBase));
                    return;
                }

                LaunchCallback flowNavigator = AppContext.getInstance().getMeetDetailLauncher();
                if (null != flowNavigator) {
                    flowNavigator.launch(context, args);
                }
            } else if (null != flowDetailFragmentName) {
                // The key 8 activity is resolved at call time, so registerActivityClass(8, ...)
                // redirects these screens. getActivityClass throws if key 8 is not registered.
                Intent intent = new Intent(context, getActivityClass(8));
                if (!TextUtils.isEmpty(flowDetailFragmentName)) {
                    intent.putExtra("primary_fragment_clazz", flowDetailFragmentName);
                }
                intent.putExtra("primary_fragment_args", args);
                // Same non-Activity context rule as in navigateToExitPlaceholder.
                if (context instanceof Application) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Types 20, 70 and 30 go through startActivityChecking2FA, so a binder-level
                // listener can hold the launch; types 20 and 70 reach this point only when
                // enableTwoPane is false. Types 10, 40, 50 and 80 start at once.
                if (flowType != 20 && flowType != 70 && flowType != 30) {
                    context.startActivity(intent);
                }
                else {
                    startActivityChecking2FA(context, binderFlow.getBinderId(), intent);
                }
            }
        }
    }

    /**
     * The page-viewer methods below share one shape. Each rejects any entity that is not a
     * PageEntity or BinderFile, skips when context is null, asks PagerActivity for the intent of
     * the wanted mode, and starts it through startActivityChecking2FA with the binder's object id.
     */
    public static void navigateToPageView2(Context context, Binder2 binder, EntityBase entityBase, boolean bNewTask) {

        Log.i(TAG, "navigateToPageView()");

        if (!(entityBase instanceof PageEntity) && !(entityBase instanceof BinderFile)) {

            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }

        if (null != context) {

            Intent intent = PagerActivity.getBasicIntent(context, binder, entityBase);

            // @pageview_refresh@ true is added only on request; navigateToPageViewWithSort does
            // the same when refreshFileList is set.
            if (bNewTask) {
                intent.putExtra("@pageview_refresh@", true);
            }

            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToPageViewWithSequence(Context context, Binder2 binder, EntityBase entityBase, boolean bNewTask, long sequence) {

        Log.i(TAG, "navigateToPageView()");

        if (!(entityBase instanceof PageEntity) && !(entityBase instanceof BinderFile)) {

            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }

        if (null != context) {

            // The sequence is passed to PagerActivity.getFeedIntent with a null last argument.
            // Otherwise this matches navigateToPageView2.
            Intent intent = PagerActivity.getFeedIntent(context, binder, entityBase, sequence, null);

            if (bNewTask) {
                intent.putExtra("@pageview_refresh@", true);
            }

            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToPageViewInFolder(Context context, Binder2 binder, EntityBase entityBase, boolean bNewTask, String extra, BinderFolderVO folderVO) {

        Log.i(TAG, "navigateToPageView()");

        if (!(entityBase instanceof PageEntity) && !(entityBase instanceof BinderFile)) {

            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }

        if (null != context) {

            // Passes -1L and true to getBinderFolderIntent, together with the caller's extra
            // string and folder value object.
            Intent intent = PagerActivity.getBinderFolderIntent(context, binder, entityBase, -1L, extra, true, folderVO);

            if (bNewTask) {
                intent.putExtra("@pageview_refresh@", true);
            }

            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToPageViewWithFlags(Context context, Binder2 binder, EntityBase entityBase, boolean bFlag1, boolean bFlag2, boolean bFlag3) {

        Log.i(TAG, "navigateToPageView()");

        if (!(entityBase instanceof PageEntity) && !(entityBase instanceof BinderFile)) {

            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }

        if (null != context) {

            // The three flags go to getFileViewIntent in order, and no refresh extra is added
            // here.
            Intent intent = PagerActivity.getFileViewIntent(context, binder, entityBase, bFlag1, bFlag2, bFlag3);
            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToPageViewWithSort(Context context, Binder2 binder, EntityBase entityBase, FilesAdapter.SortField sortType, FilesAdapter.SortOrder sortOrdering, boolean refreshFileList, Bundle args) {

        Log.i(TAG, "navigateToPageView()");

        if (!(entityBase instanceof PageEntity) && !(entityBase instanceof BinderFile)) {

            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }

        if (null != context) {

            Intent intent = PagerActivity.getBasicIntent(context, binder, entityBase);

            // A non-null sortType writes its index plus an order value, which is 0 when
            // sortOrdering is null. A null sortType writes sortType -1 and no sortOrdering at all.
            // For example, navigateToPageViewRefresh ends up with only sortType -1 and
            // @pageview_refresh@ true.
            if (null != sortType) {
                intent.putExtra("sortType", sortType.getIndex());

                if (null != sortOrdering) {
                    intent.putExtra("sortOrdering", sortOrdering.getValue());
                } else {
                    intent.putExtra("sortOrdering", 0);
                }

            } else {
                intent.putExtra("sortType", -1);
            }

            if (refreshFileList) {
                intent.putExtra("@pageview_refresh@", true);
            }

            // args is merged last, so any key it shares with the extras above, such as sortType,
            // overrides them.
            if (null != args) {
                intent.putExtras(args);
            }

            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToPageViewRefresh(Context context, Binder2 binder, EntityBase entityBase) {
        navigateToPageViewWithSort(context, binder, entityBase, null, null, true, null);
    }

    public static void navigateToEditAtPageView2(Context context, Binder2 binder, EntityBase openedItem, boolean bForceNew) {

        Log.i(TAG, "navigateToEditAtPageView()");

        if (!(openedItem instanceof PageEntity) && !(openedItem instanceof BinderFile)) {

            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (null != context) {

            Intent intent = PagerActivity.getWebDocEditIntent(context, binder, openedItem, bForceNew);
            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * args is passed to getCommentIntent as is and may be null, which is what
     * navigateToCommentAtPageViewDefault passes.
     */
    public static void navigateToCommentAtPageView2(Context context, Binder2 binder, BinderFolder binderFolder, EntityBase openedItem, Bundle args) {

        Log.i(TAG, "navigateToCommentAtPageView()");

        if (!(openedItem instanceof PageEntity) && !(openedItem instanceof BinderFile)) {

            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (null != context) {

            Intent intent = PagerActivity.getCommentIntent(context, binder, binderFolder, openedItem, args);
            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToCommentAtPageViewDefault(Context context, Binder2 binder, BinderFolder binderFolder, EntityBase openedItem) {
        navigateToCommentAtPageView2(context, binder, binderFolder, openedItem, null);
    }

    public static void navigateToAnnotationAtPageView2(Context context, Binder2 binder, EntityBase openedItem, boolean bForceNew) {

        Log.i(TAG, "navigateToAnnotationAtPageView()");

        if (!(openedItem instanceof PageEntity) && !(openedItem instanceof BinderFile)) {

            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (null != context) {

            Intent intent = PagerActivity.getAnnotationIntent(context, binder, openedItem, bForceNew);
            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAnnotationAtPageViewAlt(Context context, Binder2 binder, EntityBase openedItem, boolean autoAnnotate) {

        Log.i(TAG, "navigateToAnnotationAtPageView()");

        if (!(openedItem instanceof PageEntity) && !(openedItem instanceof BinderFile)) {

            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (null != context) {

            // Builds the intent with PagerActivity.getWhiteBoardIntent from the binder and item
            // alone.
            Intent intent = PagerActivity.getWhiteBoardIntent(context, binder, openedItem);
            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * The six booleans go to PagerActivity.getTodoIntent in the same order. The attachment type
     * check runs before the context null check, so an invalid attachment is logged even when
     * context is null.
     */
    public static void navigateToAttachmentsPageViewDefault(Context context, Binder2 binder, TaskEntity todo, EntityBase openedItem, boolean isFlow, boolean isFolder,
                                                     boolean isWebClip, boolean isShowCommentInBottom, boolean isIncludeFormFields, boolean enableAttachmentsShare)
    {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!(openedItem instanceof PageEntity) && !(openedItem instanceof BinderFile)) {

            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (null != context) {

            Intent intent = PagerActivity.getTodoIntent(context, binder, todo, openedItem, isFlow, isFolder,
                    isWebClip, isShowCommentInBottom, isIncludeFormFields, enableAttachmentsShare);
            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToTransactionAttachmentPageViewDefault(Context context, Binder2 binder, TaskEntity todo, EntityBase openedAttachment)
    {
        // Fills in the defaults: isIncludeFormFields and enableAttachmentsShare are true, and the
        // other four flags are false.
        navigateToAttachmentsPageViewDefault(context, binder, todo, openedAttachment, false, false, false, false, true, true);
    }

    public static void navigateToTransactionAttachmentPageView(Context context, Binder2 binder, BinderTransaction transaction, EntityBase openedAttachment)
    {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!(openedAttachment instanceof PageEntity) && !(openedAttachment instanceof BinderFile)) {

            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (null != context) {

            // getTransactionStartIntent receives no mandatory-read value object, with the first
            // four flags false and the last two true. navigateToMandatoryReadAttachment passes
            // caller-chosen values but fixes the last flag at true, while the Full variant also
            // lets the caller set showSignature.
            Intent intent = PagerActivity.getTransactionStartIntent(
                    context, binder, transaction, openedAttachment, null,
                    false, false, false, false, true, true);
            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToMandatoryReadAttachment(Context context, Binder2 binder, BinderTransaction transaction, EntityBase openedAttachment, MandatoryReadAttachmentVO mandatoryReadAttVO,
                                                  boolean isFlow, boolean isFolder, boolean isWebClip, boolean isShowCommentInBottom, boolean isIncludeFormFields)
    {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!(openedAttachment instanceof PageEntity) && !(openedAttachment instanceof BinderFile)) {

            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (null != context) {

            Intent intent = PagerActivity.getTransactionStartIntent(
                    context, binder, transaction, openedAttachment, mandatoryReadAttVO,
                    isFlow, isFolder, isWebClip, isShowCommentInBottom, isIncludeFormFields, true);
            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToMandatoryReadAttachmentFull(Context context, Binder2 binder, BinderTransaction transaction, EntityBase openedAttachment, MandatoryReadAttachmentVO mandatoryReadAttVO,
                                                         boolean isFlow, boolean isFolder, boolean isWebClip, boolean isShowCommentInBottom, boolean isIncludeFormFields, boolean showSignature)
    {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!(openedAttachment instanceof PageEntity) && !(openedAttachment instanceof BinderFile)) {

            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (null != context) {

            Intent intent = PagerActivity.getTransactionStartIntent(
                    context, binder, transaction, openedAttachment, mandatoryReadAttVO,
                    isFlow, isFolder, isWebClip, isShowCommentInBottom, isIncludeFormFields, showSignature);
            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToSignatureAttachmentPageView(Context context, Binder2 binder, SignatureFile transaction, EntityBase openedAttachment)
    {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!(openedAttachment instanceof PageEntity) && !(openedAttachment instanceof BinderFile)) {

            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (null != context) {

            // Uses the same fixed flags as navigateToTransactionAttachmentPageView, given to
            // getSignatureIntent with the signature file in place of a transaction.
            Intent intent = PagerActivity.getSignatureIntent(context, binder, transaction, openedAttachment, false, false, false, false, true, true);
            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAutoRecordingAtPageView2(Context context, Binder2 binder, EntityBase openedItem) {

        Log.i(TAG, "navigateToAutoRecordingAtPageView()");

        if (!(openedItem instanceof PageEntity) && !(openedItem instanceof BinderFile)) {

            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (null != context) {

            Intent intent = PagerActivity.getRecordingIntent(context, binder, openedItem);
            startActivityChecking2FA(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Clip intents skip both the entity check and startActivityChecking2FA; the intent from
     * getClipIntent is started straight away.
     */
    public static void navigateToBinderClipAtPageView2(Context context, UserBinder binder, BinderFolder binderFolder)
    {
        Log.i(TAG, "navigateToBinderClipAtPageView()");

        if (null != context) {
            Intent intent = PagerActivity.getClipIntent(context, binder, binderFolder);
            context.startActivity(intent);
        }
    }

    /**
     * navigateToViewSignFile and navigateToSignAtFile2 make the same buildSignIntent call except
     * for SignMode VIEW versus SIGN. Both pass false and null for the two arguments between the
     * SDK flag and posSN.
     */
    public static void navigateToViewSignFile(Context context, Binder2 binder2, SignatureFile signatureFile, boolean callFromAnnotationSDK, long posSN) {

        if (null != context) {

            Intent intent = PagerActivity.buildSignIntent(context, binder2, signatureFile, PagerActivity.SignMode.VIEW, callFromAnnotationSDK, false, null, posSN);
            startActivityChecking2FA(context, binder2.getObjectId(), intent);
        }
    }

    public static void navigateToSignAtFile2(Context context, Binder2 binder2, SignatureFile signatureFile, boolean callFromAnnotationSDK, long posSN) {
        Log.i(TAG, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}", context, binder2, signatureFile, callFromAnnotationSDK);
        if (null != context) {
            Intent intent = PagerActivity.buildSignIntent(context, binder2, signatureFile, PagerActivity.SignMode.SIGN, callFromAnnotationSDK, false, null, posSN);
            startActivityChecking2FA(context, binder2.getObjectId(), intent);
        }
    }

    /**
     * Built with getSignIntent rather than buildSignIntent, always in VIEW mode, with
     * shouldShowComment and args passed on. navigateToSignAtFileSimple fills these in with false
     * and null.
     */
    public static void navigateToSignAtFileWithComment(Context context, Binder2 binder2, SignatureFile signatureFile, boolean callFromAnnotationSDK, boolean shouldShowComment, Bundle args) {
        Log.i(TAG, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}, autoEnableComment = {}", context, binder2, signatureFile, callFromAnnotationSDK, shouldShowComment);
        if (null != context) {
            Intent intent = PagerActivity.getSignIntent(context, binder2, signatureFile, PagerActivity.SignMode.VIEW, callFromAnnotationSDK, shouldShowComment, args);
            startActivityChecking2FA(context, binder2.getObjectId(), intent);
        }
    }

    public static void navigateToSignAtFileSimple(Context context, Binder2 binder2, SignatureFile signatureFile, boolean callFromAnnotationSDK) {
        navigateToSignAtFileWithComment(context, binder2, signatureFile, callFromAnnotationSDK, false, null);
    }

    /**
     * Opens the fragment in the activity registered under key 8, the way navigateToExitPlaceholder
     * does, but not forced full screen.
     */
    public static void navigateToAttachmentsPageViewDefault(Context context, Binder2 binder, TaskEntity todo, EntityBase openedItem) {
        // Forwards through navigateToTransactionAttachmentPageViewDefault to the ten-argument
        // overload. The to-do intent therefore gets form fields and sharing on, and the other four
        // flags off.
        navigateToTransactionAttachmentPageViewDefault(context, binder, todo, openedItem);
    }

    /**
     * DimenUtil.startFragment receives the key 8 activity and the fragment class name.
     * navigateToActivity, navigateToActivityClass, showFragment and startFragment are plain
     * aliases of this method.
     */
    public static void navigateToFragment(Context context, Class<? extends Fragment> clz, Bundle args) {
        DimenUtil.startFragment(context, getActivityClass(8), clz.getName(), args);
    }

    public static void navigateToActivity(Context context, Class<? extends Fragment> clz, Bundle args) {
        navigateToFragment(context, clz, args);
    }

    public static void navigateToActivityClass(Context context, Class<? extends Fragment> clz, Bundle args) {
        navigateToFragment(context, clz, args);
    }

    public static void showFragment(Context context, Class<? extends Fragment> clz, Bundle args) {
        navigateToFragment(context, clz, args);
    }

    public static void startFragment(Context context, Class<? extends Fragment> clz, Bundle args) {
        navigateToFragment(context, clz, args);
    }

    /**
     * The methods from here on are alternative entry points. Each forwards its arguments
     * unchanged, adding only the defaults visible in its call.
     */
    public static void navigateToCall(Context context, Call call, Bundle args) {
        navigateToMeetCall(context, call, args);
    }

    public static void navigateToRingWithType(Context context, EntityBase entity, String fromInfo, RingCallManager.CallType type, boolean isEnableRingDirectly) {
        navigateToRingWithoutAccount(context, entity, fromInfo, type, isEnableRingDirectly);
    }

    public static void navigateToObjectAtPageView(Context context, Binder2 binder, EntityBase entityBase) {
        navigateToPageView2(context, binder, entityBase, false);
    }

    public static void navigateToPageViewAtTime(Context context, Binder2 binder, EntityBase entityBase, boolean bNewTask, long sequence) {
        navigateToPageViewWithSequence(context, binder, entityBase, bNewTask, sequence);
    }

    public static void navigateToAttachmentPageView(Context context, Binder2 binder, TaskEntity todo, EntityBase openedItem, boolean isFlow, boolean isFolder,
                                                    boolean isWebClip, boolean isShowCommentInBottom, boolean isIncludeFormFields, boolean enableAttachmentsShare) {
        navigateToAttachmentsPageViewDefault(context, binder, todo, openedItem, isFlow, isFolder, isWebClip, isShowCommentInBottom, isIncludeFormFields, enableAttachmentsShare);
    }

    public static void openFile(Context context, Binder2 binder, EntityBase entityBase, FilesAdapter.SortField sortType, FilesAdapter.SortOrder sortOrdering, boolean refreshFileList, Bundle args) {
        navigateToPageViewWithSort(context, binder, entityBase, sortType, sortOrdering, refreshFileList, args);
    }

    public static void openEntity(Context context, Binder2 binder2, SignatureFile signatureFile, boolean callFromAnnotationSDK, boolean shouldShowComment, Bundle args) {
        navigateToSignAtFileWithComment(context, binder2, signatureFile, callFromAnnotationSDK, shouldShowComment, args);
    }

    /**
     * openPage and navigateToObjectAtPageView both open the page viewer without the refresh extra.
     */
    public static void openPage(Context context, Binder2 binder, EntityBase page) {
        navigateToPageView2(context, binder, page, false);
    }

    public static void openPageInActivity(Context context, Binder2 binder, EntityBase page, boolean bFlag1, boolean bFlag2, boolean bFlag3) {
        navigateToPageViewWithFlags(context, binder, page, bFlag1, bFlag2, bFlag3);
    }

    /**
     * The two openSignatureFile overloads lead to different modes. Without posSN, the file opens
     * in VIEW mode through getSignIntent with comments off. With posSN, it opens in SIGN mode
     * through buildSignIntent.
     */
    public static void openSignatureFile(Context context, Binder2 binder2, SignatureFile signatureFile, boolean callFromAnnotationSDK) {
        navigateToSignAtFileSimple(context, binder2, signatureFile, callFromAnnotationSDK);
    }

    /** After the signer adopted a signature (SignatureInitialsFragment): the file opens for signing. */
    public static void openSignatureFile(Context context, Binder2 binder2, SignatureFile signatureFile, boolean callFromAnnotationSDK, long posSN) {
        navigateToSignAtFile2(context, binder2, signatureFile, callFromAnnotationSDK, posSN);
    }

    /**
     * Gate in front of startActivity. It looks up a ChatControllerImpl registered in
     * ActionListenerManager under the binder id and ChatController, and asks its
     * get2FAActionListener, passing the Activity's root content view or null for other contexts.
     * The intent starts only when the callback completes with true; false or onError leaves the
     * user where they are, with only a log line. With no controller or no listener, the intent
     * starts at once.
     */
    private static void startActivityChecking2FA(Context context, String binderId, Intent intent) {

        Log.i(TAG, "check2FA() called with: context = {}, binderId = {}, intent = {}", context, binderId, intent);

        // The anonymous callback captures these two locals and starts the intent from them when it
        // completes.
        final Context mContext = context;
        final Intent mIntent = intent;

        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderId, "ChatController");
        if (null != chatController && null != chatController.get2FAActionListener()) {

            View view = (null != context && context instanceof Activity ?
                    ((Activity) context).findViewById(android.R.id.content) : null);
            chatController.get2FAActionListener().onAction(view,  new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {

                    Log.i(TAG, "check2FA: onCompleted() called with: result = {}", aBoolean);

                    if (aBoolean) {
                        mContext.startActivity(mIntent);
                    }
                }

                @Override
                public void onError(int i, String s) {

                    Log.e(TAG, "check2FA: onError() called with: errorCode = {}, errorMsg = {}", i, s);
                }
            });

        } else {

            Log.i(TAG, "check2FA: No 2FA required");

            mContext.startActivity(mIntent);
        }
    }
}
