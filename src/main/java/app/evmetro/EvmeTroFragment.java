/*
 * Screen that lists the shared conversations for a user or team passed in the arguments, with a
 * search field that filters by name. onCreate builds the adapter and presenter and sets the
 * target. onViewCreated sets up the toolbar and list, then attaches itself to the presenter, which
 * starts loading. Presenter results arrive in showConversations and go to the adapter. Text
 * changes filter the adapter, and a tapped row opens that chat. Home is forwarded to an optional
 * back listener.
 */
package app.evmetro;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;

import app.binder.model.TeamGroup;

import java.util.List;

import org.parceler.Parcels;

public class EvmeTroFragment extends PresenterFragment<EvmeTroPresenter> implements
    EvmeTroView, EvmeTroAdapter.OnItemClickListener, SearchView.OnQueryTextListener {

    public interface OnBackListener {

        void onBack();
    }

    public static final String TAG = EvmeTroFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private EvmeTroAdapter adapter;

    private OnBackListener backListener;

    @Override
    public void showConversations(List<UserBinder> binderList) {
        // Results, including null after a load error, go through the adapter so the current filter
        // still applies.
        if (adapter != null) {
            adapter.setSourceBinders(binderList);
        }
    }

    @Override
    public void onItemClick(View view, UserBinder chat) {
        // Opening the chat is delegated to OpenChat with the host activity. The second argument is
        // null.
        final OpenChat openChat = new OpenChat(getActivity(), null);
        openChat.execute(chat);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new EvmeTroAdapter(this);

        // The presenter is created before any view exists. Loading waits until attachView runs in
        // onViewCreated.
        presenter = new ConversationsPresenterImpl();
        presenter.setData(null);


        // The "user" key is checked first, so it is used if both keys are present. A null
        // unwrapped object returns early and leaves no target, so nothing loads.
        if (getArguments() != null) {
            if (getArguments().containsKey("user")) {
                Object object = Parcels.unwrap(getArguments().getParcelable("user"));
                if (object == null) {
                    return;
                }

                UserBase user = null;
                // Any object that is not a UserRelationVO is cast to UserObjectVO.
                if (object instanceof UserRelationVO) {
                    user = ((UserRelationVO) object).toUserRelation();
                } else {
                    user = ((UserObjectVO) object).toUserObject();
                }
                presenter.setTarget(user);
            } else if (getArguments().containsKey("UserTeamVO")) {
                Object object = Parcels.unwrap(getArguments().getParcelable("UserTeamVO"));
                if (object == null) {
                    return;
                }
                TeamGroup team = ((UserTeamVO) object).toUserTeam();
                presenter.setTarget(team);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_search, menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The search field starts expanded. Its magnifier icon is hidden and its plate background
        // is removed.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        final ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);

        final View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }

        final String filterText = getString(R.string.Filter_);
        searchView.setQueryHint(filterText);
        // Every keystroke reaches onQueryTextChange, which filters the list.
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Home is consumed even when no back listener is set.
            case android.R.id.home: {

                if (backListener != null) {
                    backListener.onBack();
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        final Toolbar toolbar = view.findViewById(R.id.toolbar);

        if (appCompatActivity != null) {
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();

            // The options menu, and with it the search field, is enabled only when a support
            // action bar exists.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Attaching starts the first load. The adapter is already on the list by then, so the
        // results have somewhere to go.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    public void setBackListener(OnBackListener listener) {
        this.backListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_shared_conversations, container, false);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.applyFilter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit is consumed without further action, because filtering already follows every text
        // change.
        return true;
    }
}
