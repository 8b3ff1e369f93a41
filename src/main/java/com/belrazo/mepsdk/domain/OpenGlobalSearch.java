package com.belrazo.mepsdk.domain;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.chat.CallbackTask;

import app.deeplink.MeetUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.meetsdk.Callback;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

public class OpenGlobalSearch extends CallbackTask<UserBinder, Callback<Void>> {

    /**
     * Starts the activity and is passed to the intent factories, which add FLAG_ACTIVITY_NEW_TASK
     * when it is an Application.
     */
    private Context context;

    public OpenGlobalSearch(Context context, Callback<Void> callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public void execute(UserBinder binder) {
        Intent intent;
        if (binder != null) {
            Binder2 b = new Binder2();
            b.setObjectId(binder.getBoardId());
            intent = GlobalSearchActivity.createIntentWithEntity(context, b);
        } else {
            intent = GlobalSearchActivity.createIntent(context);
        }
        context.startActivity(intent);

        // Completion is reported right after startActivity returns, before the user has searched
        // for anything.
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public static class GlobalSearchActivity extends BaseActivity2 {
        private GlobalSearchController controller;
        /**
         * Static, so it is shared by every instance: createIntentWithEntity sets it and
         * createIntent clears it. When non-null, picking a feed scrolls the caller instead of
         * opening a chat, and onSaveInstanceState writes it out.
         */
        private static Binder2 entity;
        private BinderFile binderFile;
        private Todo todo;
        private FeedData feed;

        BroadcastReceiver binderFileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_open_binder_file")) {
                    // The Handler binds to the receiving thread's looper, and the pending item is
                    // opened 500 ms after the broadcast arrives.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openPendingItem();
                        }
                    }, 500);
                }
            }
        };

        BroadcastReceiver feedNotFoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_feed_not_found")) {
                    openPendingItem();
                }
            }
        };

        private void setupListeners() {
            controller.setOnMessageHistoryBeyondPermissionEventListener(new EventListener<Long>() {
                @Override
                public void onEvent(Long timestamp) {
                }
            });

            controller.setOpenTodoActionListener(new ActionListener<Todo>() {
                @Override
                public void onAction(View view, Todo todo) {
                    GlobalSearchActivity.this.todo = todo;
                }
            });

            controller.setOpenMeetingActionListener(new ActionListener<UserBinder>() {
                @Override
                public void onAction(View view, UserBinder binder) {
                    MeetUtils.openMeetHandler(GlobalSearchActivity.this, binder);
                }
            });

            controller.setOpenChatActionListener(new ActionListener<Chat>() {
                @Override
                public void onAction(View view, Chat chat) {
                    UserBinder binder = ((ChatImpl) chat).getUserBinder();
                    new OpenChat(GlobalSearchActivity.this, null).execute(binder);
                }
            });

            controller.setOpenFeedActionListener(new ActionListener<FeedData>() {
                @Override
                public void onAction(View view, FeedData data) {

                    binderFile = null;
                    todo = null;
                    feed = data;
                    // Scoped search: the feed id goes out as a local broadcast and this screen
                    // finishes, so the screen underneath can scroll to the feed.
                    if (entity != null) {
                        Intent intent = new Intent("com.belrazo.action.SCROLL_TO_FEED");
                        intent.putExtra("feed_id", data.getFeedID());
                        LocalBroadcastManager.getInstance(GlobalSearchActivity.this).sendBroadcast(intent);
                        finish();
                    } else {
                        // Unscoped search: the chat is opened positioned at the chosen feed id,
                        // and this activity stays on the back stack.
                        UserBinder binder = ((ChatImpl) data.getChat()).getUserBinder();
                        Intent intent = OpenChat.ChatActivity.getStartIntent(
                                GlobalSearchActivity.this,
                                binder,
                                data.getFeedID(), null);
                        startActivity(intent);
                    }

                }
            });

            controller.setOpenBinderFileActionListener(new ActionListener<BinderFile>() {
                @Override
                public void onAction(View view, BinderFile binderFile) {
                    GlobalSearchActivity.this.binderFile = binderFile;
                }
            });

        }

        public static Intent createIntent(Context context) {
            // Clearing the static field keeps a scope from an earlier launch from leaking into a
            // global search.
            entity = null;
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }

        public static Intent createIntentWithEntity(Context context, Binder2 entity) {
            GlobalSearchActivity.entity = entity;
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Only the item id and object id travel, wrapped under "entity"; onSaveInstanceState
            // uses the same key, and onCreate checks for it.
            EntityVO vo = new BinderObjectVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            intent.putExtra("entity", Parcels.wrap(vo));
            return intent;
        }

        private boolean openPendingItem() {
            if (feed == null) {
                return false;
            }
            ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(((ChatImpl) feed.getChat()).getUserBinder().getBoardId(), "ChatController");
            if (controller != null && binderFile != null) {
                // Signature files go through openSignature, and every other BinderFile goes
                // through openFile.
                if (binderFile instanceof SignatureFile) {
                    controller.openSignature(binderFile.getSequence() + "");
                } else {
                    controller.openFile(binderFile.getSequence() + "");
                }
                binderFile = null;
                return true;
            }
            if (controller != null && todo != null) {
                controller.openTodo(((TodoImpl) todo).getAbsTodo().getSequence() + "");
                todo = null;
                return true;
            }
            return false;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // let the content draw behind the system bars
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            // After a restore the activity does not rebuild itself: it relaunches through the
            // matching factory and finishes. Because the static entity may be gone by then, the
            // saved "entity" extra is used to rebuild it.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("entity")) {
                    BinderObjectVO vo = Parcels.unwrap(savedInstanceState.getParcelable("entity"));
                    Binder2 b = vo.toBinderObject();
                    startActivity(createIntentWithEntity(this, b));
                } else {
                    startActivity(createIntent(this));
                }
                finish();
                return;
            }

            super.setContentView(R.layout.mep_activity_global_search);

            // Both receivers are registered on the local broadcast manager only on this
            // fresh-start path, and onDestroy unregisters them.
            IntentFilter bookmarkFileFilter = new IntentFilter();
            bookmarkFileFilter.addAction("action_open_binder_file");
            LocalBroadcastManager.getInstance(this).registerReceiver(binderFileReceiver, bookmarkFileFilter);

            IntentFilter feedNotFoundFilter = new IntentFilter();
            feedNotFoundFilter.addAction("action_feed_not_found");
            LocalBroadcastManager.getInstance(this).registerReceiver(feedNotFoundReceiver, feedNotFoundFilter);

            controller = new GlobalSearchControllerImpl();
            setupListeners();

            FragmentManager fm = getSupportFragmentManager();
            // A fragment already in R.id.content, for example after a configuration change, is
            // kept instead of adding a second one.
            if (fm.findFragmentById(R.id.content) == null) {

                Bundle bundle = new Bundle();
                Intent intent = getIntent();
                // All launch extras, including any "entity", become the fragment's arguments.
                if (intent != null && intent.getExtras() != null) {
                    bundle.putAll(intent.getExtras());
                }
                Fragment fragment = controller.createSearchFragment();
                fragment.setArguments(bundle);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content, fragment)
                        .commit();
            }
        }

        @Override
        protected void onDestroy() {
            // The controller is cleaned up and dropped before the receivers are removed. The null
            // check covers the restore path, where onCreate returns before creating it.
            if (controller != null) {
                controller.cleanup();
                controller = null;
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(binderFileReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(feedNotFoundReceiver);
            super.onDestroy();
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Nothing is saved for an unscoped search, so a restore takes the createIntent branch
            // in onCreate.
            if (entity != null) {
                EntityVO vo = new BinderObjectVO();
                vo.setItemId(entity.getId());
                vo.setObjectId(entity.getObjectId());
                outState.putParcelable("entity",
                        Parcels.wrap(vo)
                );
            }
        }
    }

}
