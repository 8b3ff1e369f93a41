/*
 * Shows one binder's files in a vertical list. onCreate unwraps the parceled UserBinderVO from the
 * arguments and hands the binder to a new SrAttachmentPresenter. onViewCreated builds the toolbar,
 * list and adapter, and only then attaches this view to the presenter. The presenter pushes file
 * lists back through the three SrListView callbacks, which replace, remove from or append to the
 * adapter's items.
 */
package app.sr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.List;

public class SrAttachmentFragment extends PresenterFragment<SrListPresenter> implements SrListView {
    public static final String TAG = SrAttachmentFragment.class.getSimpleName();

    private RecyclerView attachmentList;
    private SrAttachmentAdapter attachmentAdapter;
    private UserBinder binder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_sr_attachment_list, container, false);
        return mRootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry a "UserBinderVO" parcelable; when it unwraps to null, binder
        // stays null and is still passed to the presenter.
        UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if(userBinderVO != null) {
            binder = userBinderVO.toUserBinder();
        }
        // The presenter gets its data here but is attached only in onViewCreated, once the adapter
        // it reports into exists.
        presenter = new SrAttachmentPresenter();
        presenter.setData(binder);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow finishes the whole host activity rather than popping this fragment.
        if (item.getItemId() == android.R.id.home) {
            getHostActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when an action bar was installed, so the home
                // item reaches onOptionsItemSelected.
                setHasOptionsMenu(true);
            }
        }

        attachmentList = view.findViewById(R.id.sr_attachment);
        attachmentList.setLayoutManager(new LinearLayoutManager(getContext()));

        attachmentAdapter = new SrAttachmentAdapter(getContext());
        attachmentList.setAdapter(attachmentAdapter);

        // Attaching comes last because attachView starts the binder summary fetch, whose results
        // arrive through the show methods below and need attachmentAdapter; their null checks
        // cover any call before the view exists.
        presenter.attachView(this);
    }

    /**
     * Despite its name, this removes the given files from the list; the presenter calls it for
     * deleted files.
     */
    @Override
    public void showOpenSrs(List<BinderFile> files) {
        if(attachmentAdapter != null) {
            attachmentAdapter.removeItems(files);
        }
    }

    /**
     * Replaces the whole list; receives null when loading fails or no loader exists.
     */
    @Override
    public void showAllSrs(List<BinderFile> files) {
        if(attachmentAdapter != null) {
            attachmentAdapter.setItems(files);
        }
    }

    /**
     * Appends newly created files to the list.
     */
    @Override
    public void showClosedSrs(List<BinderFile> files) {
        if(attachmentAdapter != null) {
            attachmentAdapter.addItems(files);
        }
    }
}
