package com.belrazo.mepsdk.domain;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.binder.model.UserRelation;
import app.board.SessionManager;
import app.chat.CallbackTask;
import app.util.BinderUtil2;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import core.IntentActions;

import org.parceler.Parcels;

/**
 * Opens the conversation screen of a chat. Like OpenChatSetting, execute only starts the activity;
 * the callback is reported right after the start request.
 */
public class OpenChat extends CallbackTask<UserBinder, ApiCallback<Void>> {

    private final Context context;

    public OpenChat(Context context, ApiCallback<Void> callback) {
        super(callback);
        this.context = context;
    }

    public void open(UserBinder chat) {
        execute(chat);
    }

    @Override
    public void execute(UserBinder chat) {
        if (chat == null) {
            Log.w(ChatActivity.TAG, "execute(), no chat to open");
            return;
        }
        // A flow conversation that was never joined goes through the welcome page first.
        Intent intent = UiUtils.createChatIntent(context, chat, ChatActivity.getStartIntent(context, chat, null, null));
        context.startActivity(intent);
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * The conversation screen: hosts one BinderFragment (chat, files and actions tabs) whose
     * arguments are the intent extras. The chat travels as a Parceler-wrapped UserBinderVO under
     * "UserBinderVO".
     */
    public static class ChatActivity extends BaseActivity2 {
        static final String TAG = "ChatActivity";
        private static final String BINDER_TAG = BinderFragment.class.getSimpleName();

        public static Intent getStartIntent(Context context, UserBinder binder, String feedId, Bundle args) {
            Intent intent = new Intent(context, ChatActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (args != null) {
                intent.putExtras(args);
            }
            if (binder != null) {
                intent.putExtra(UserBinderVO.NAME, Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
            }
            // A digits-only id is a feed sequence, looked up by BinderFragment.showUnreadCount.
            if (feedId != null && feedId.matches("[0-9]+")) {
                intent.putExtra("feed_sequence", Long.parseLong(feedId));
                intent.putExtra("type", "feed");
            } else if (feedId != null) {
                intent.putExtra("feed_id", feedId);
            }
            return intent;
        }

        public static Intent getStartIntentForFolder(Context context, UserBinder binder, BinderFolder folder) {
            Intent intent = getStartIntent(context, binder, null, null);
            intent.putExtra("@BELRAZO_BINDER_TARGET_VIEW@", 1);
            if (folder != null) {
                BinderFolderVO folderVO = new BinderFolderVO();
                folderVO.copyFrom(folder);
                intent.putExtra(BinderFolderVO.NAME, Parcels.wrap(folderVO));
            }
            return intent;
        }

        public static Intent getStartIntentForRelation(Context context, UserRelation relation) {
            // The relation's chat is the relation binder whose peer is the relation's user.
            UserBinder found = null;
            if (relation != null) {
                for (UserBinder binder : SessionManager.getInstance().getSyncManager().getUserBinders()) {
                    UserBase peer = binder.isRelation() ? BinderUtil2.getPeerOfBinderRelation(binder) : null;
                    if (peer != null && TextUtils.equals(peer.getUserId(), relation.getUserId())) {
                        found = binder;
                        break;
                    }
                }
            }
            return getStartIntent(context, found, null, null);
        }

        public static Intent getStartIntentForShareText(Context context, UserBinderVO binderVO, String text) {
            return createIntent(context, binderVO, text);
        }

        public static Intent createIntent(Context context, UserBinderVO binderVO, String shareText) {
            Intent intent = getStartIntent(context, binderVO != null ? binderVO.toUserBinder() : null, null, null);
            intent.putExtra("extra_open_in_share_text", shareText);
            return intent;
        }

        /**
         * The jump intent was built by getStartIntent and parked by the flow welcome page; it is
         * sent on to this activity unchanged.
         */
        public static Intent getStartIntentFromJump(Context context, Intent jumpIntent) {
            Intent intent = new Intent(jumpIntent);
            intent.setClass(context, ChatActivity.class);
            return intent;
        }

        /**
         * A chat controller asks the open chat to show one of its items (IntentActions.OPEN_FEED with
         * "chat_id", "item_type" todo|signature|file and "item_sequence"); other chats ignore it.
         */
        private final BroadcastReceiver openFeedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BinderFragment fragment = getBinderFragment();
                UserBinderVO chat = Parcels.unwrap(getIntent().getParcelableExtra(UserBinderVO.NAME));
                String chatId = intent.getStringExtra("chat_id");
                String sequence = intent.getStringExtra("item_sequence");
                if (fragment == null || chat == null || sequence == null || !TextUtils.equals(chatId, chat.toUserBinder().getBoardId())) {
                    return;
                }
                String type = intent.getStringExtra("item_type");
                if ("todo".equals(type)) {
                    fragment.scrollToTodo(sequence);
                } else if ("signature".equals(type)) {
                    fragment.scrollToSignature(sequence);
                } else if ("file".equals(type)) {
                    fragment.scrollToFile(sequence);
                }
            }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (isFinishing()) {
                return;
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(openFeedReceiver, new IntentFilter(IntentActions.OPEN_FEED));
            // A title bar over the conversation, naming it (ChatFragment renames it through the action bar).
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            Toolbar toolbar = new Toolbar(this);
            root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.layout_fragment);
            root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setSupportActionBar(toolbar);

            Bundle args = getIntent().getExtras();
            if (args == null || Parcels.unwrap(args.getParcelable(UserBinderVO.NAME)) == null) {
                Log.w(TAG, "onCreate(), no chat given");
                finish();
                return;
            }
            UserBinderVO chat = Parcels.unwrap(args.getParcelable(UserBinderVO.NAME));
            getSupportActionBar().setTitle(BinderUtil2.getBinderDisplayName(chat.toUserBinder()));
            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag(BINDER_TAG) == null) {
                BinderFragment fragment = new BinderFragment();
                fragment.setArguments(args);
                fm.beginTransaction().add(R.id.layout_fragment, fragment, BINDER_TAG).commitNow();
                String feedId = args.getString("feed_id");
                if (feedId != null) {
                    fragment.scrollToFeed2(feedId);
                }
            }
        }

        /**
         * Lets the chat scroll to a feed when opened again for the same chat.
         */
        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            BinderFragment fragment = getBinderFragment();
            String feedId = intent.getStringExtra("feed_id");
            if (fragment != null && feedId != null) {
                fragment.scrollToFeed2(feedId);
            }
        }

        private BinderFragment getBinderFragment() {
            Fragment f = getSupportFragmentManager().findFragmentByTag(BINDER_TAG);
            return f instanceof BinderFragment ? (BinderFragment) f : null;
        }

        @Override
        protected void onDestroy() {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(openFeedReceiver);
            super.onDestroy();
        }

        @Override
        public void onBackPressed() {
            BinderFragment fragment = getBinderFragment();
            if (fragment != null && fragment.handleBackPress()) {
                return;
            }
            super.onBackPressed();
        }
    }
}
