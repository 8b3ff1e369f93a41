package members;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;

import todo.TodoDetailsFragment;

import app.binder.model.PinItem;

import app.util.SnackbarUtil;

import util.StringUtils;

import org.parceler.Parcels;

import java.util.Collection;
import java.util.List;

public class PinFragment extends PresenterFragment<PinPresenter> implements PinView, PinAdapter.OnItemClickListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private PinAdapter pinAdapter;
    private View emptyView;

    /**
     * Context menu item ids that onCreateContextMenu adds and onContextItemSelected compares
     * against.
     */
    private static int unpinMenuId = 1;
    private static int jumpMenuId = 2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept so showItemRemoved can anchor its snackbar to it.
        return mRootView = inflater.inflate(R.layout.fragment_pin_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();
        recyclerView = view.findViewById(R.id.pin_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The list, not each row, is registered. A row long press that PinAdapter leaves
        // unconsumed opens this menu.
        registerForContextMenu(recyclerView);
        emptyView = view.findViewById(R.id.pin_empty_layout);
        pinAdapter = new PinAdapter();
        pinAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(pinAdapter);
        // The view is attached only after the adapter exists, since the presenter's callbacks push
        // items into it.
        presenter.attachView(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Stays empty when the fragment has no arguments.
        String binderId = "";
        if (getArguments() != null) {
            binderId = getArguments().getString("binderId");
        }
        presenter = new MemberPresenter();
        presenter.setData(binderId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, unpinMenuId, 0, R.string.Unpin);
        menu.add(0, jumpMenuId, 0, R.string.Jump_to_conversation);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // The menu acts on whatever item the adapter recorded at the last long press that allowed
        // the menu; with none recorded, both actions do nothing.
        PinItem selectedItem = pinAdapter.getSelectedItem();
        if (selectedItem != null) {
            if (item.getItemId() == unpinMenuId) {
                presenter.unpinItem(selectedItem.getBaseObjectType(), selectedItem.getBaseObject());
            } else if (item.getItemId() == jumpMenuId) {
                openPinItem(selectedItem);
            }
        }
        return super.onContextItemSelected(item);
    }

    private void setupToolbar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getHostActivity().finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void showItems(Collection<PinItem> items) {
        if (pinAdapter != null) {
            pinAdapter.refreshItems(items);
        }
    }

    @Override
    public void showPinnedItems(List<PinItem> items) {
        if (pinAdapter != null) {
            pinAdapter.setItems(items);
        }
        updateEmptyState();
    }

    @Override
    public void addItems(Collection<PinItem> items) {
        if (pinAdapter != null) {
            pinAdapter.addItems(items);
        }
        updateEmptyState();
    }

    @Override
    public void removeItems(Collection<PinItem> items) {
        if (pinAdapter != null) {
            pinAdapter.removeItems(items);
        }
        updateEmptyState();
    }

    /**
     * Shows the empty layout and hides the list when the adapter has zero rows, and does the
     * reverse otherwise.
     */
    private void updateEmptyState() {
        if (pinAdapter != null) {
            boolean empty = pinAdapter.getItemCount() == 0;
            if (emptyView != null) {
                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void showItemRemoved() {
        SnackbarUtil.showResourceSnackbar(mRootView, R.string.Pinned_item_removed, 0);
    }

    @Override
    public void onItemClick(PinItem item) {
        openPinItem(item);
    }

    private void openPinItem(PinItem item) {
        // An item with a feed id usually jumps back into the chat. A file whose feed type is not
        // 200 opens in the page viewer instead.
        if (!StringUtils.isEmpty(item.getFeed())) {
            BinderFeed feed = new BinderFeed();
            feed.setId(item.getFeed());
            feed.setObjectId(item.getObjectId());

            if (item.getBaseObjectType().equals("file") && feed.getType() != 200) {
                openItemDetails(item);
            } else {
                // When opened from the timeline, the chat is opened at the feed's sequence.
                // Otherwise the chat screen below is asked by local broadcast to scroll to that
                // sequence, which is sent as a string.
                if (getArguments() != null && getArguments().getBoolean("extra_arg_is_from_timeline", false)) {
                    MepClient.openChat(item.getObjectId(), feed.getFeedSequence(), null);
                } else {
                    Intent intent = new Intent("com.belrazo.action.SCROLL_TO_FEED");
                    intent.putExtra("feed_id", "" + feed.getFeedSequence());
                    LocalBroadcastManager.getInstance(getHostActivity()).sendBroadcast(intent);
                }
                // Both chat paths then broadcast a return to the chat stream and close this
                // screen.
                LocalBroadcastManager.getInstance(getHostActivity()).sendBroadcast(new Intent("action_back_to_chat_stream"));
                getHostActivity().finish();
            }
        } else if (item.getBaseObjectType().equals("file")) {
            openItemDetails(item);
        } else if (item.getBaseObjectType().equals("todo")) {
            TaskEntity taskEntity = new TaskEntity();
            taskEntity.setId(item.getBaseObject());
            taskEntity.setObjectId(item.getObjectId());
            Bundle args = new Bundle();
            BinderTodoVO todoVO = new BinderTodoVO();
            todoVO.copyFrom(taskEntity);
            args.putParcelable("BinderTodoVO", Parcels.wrap(todoVO));
            args.putBoolean("extra_need_clear_focus_for_edittext", true);
            DimenUtil.openFragment(getHostActivity(), BinderNavigator.getActivityClass(8), TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
        }
    }

    private void openItemDetails(PinItem item) {
        BinderFile file = new BinderFile();
        file.setId(item.getBaseObject());
        file.setObjectId(item.getObjectId());
        Binder2 binder = new Binder2(item.getObjectId());
        // Files whose parent folder has status 20 open through the page view with all three flags
        // set; the rest open at the object in the page view.
        if (file.getParentFolder() != null && file.getParentFolder().getStatus() == 20) {
            BinderNavigator.navigateToPageViewWithFlags(getContext(), binder, file, true, true, true);
        } else {
            BinderNavigator.navigateToObjectAtPageView(getContext(), binder, file);
        }
    }
}
