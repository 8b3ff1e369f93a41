/*
 * Shows one binder file's pages as previews in a MultiPagesContainer. onCreate rebuilds the file
 * from a BinderFileVO argument and gives it to a PageGroupPresenterImpl. onViewCreated wires the
 * toolbar, container and close button, then attaches itself, and the presenter pushes the pages
 * back through setListItems. Tapping a preview posts it through EventBus and dismisses the host,
 * and the close button only dismisses.
 */
package app.binder.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MultiPagesContainer;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.List;

import app.payload.ItemPayload;
import org.greenrobot.eventbus.EventBus;

public class PageGroupFragment extends BaseFragment implements PageGroupView, MultiPagesContainer.PreviewListener, View.OnClickListener {
    private PageGroupPresenter presenter;
    private MultiPagesContainer pagesContainer;
    private BinderFile binderFile;

    /**
     * Returns null when no arguments were set. Otherwise Parcels.unwrap turns the "vo" parcelable
     * back into the VO.
     */
    private BinderFileVO getBinderFileVO() {
        if (getArguments() == null) {
            return null;
        }
        Parcelable p = getArguments().getParcelable("vo");
        return Parcels.unwrap(p);
    }

    private void onBackClick(View v) {
        if (this.getHostActivity() != null) {
            this.getHostActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new PageGroupPresenterImpl();
        BinderFileVO binderFileVO = getBinderFileVO();
        // The VO's sign flag picks the SignatureFile subtype. Both kinds then get the same item
        // and object ids before going to the presenter.
        if (binderFileVO.isSignFile()) {
            binderFile = new SignatureFile();
        } else {
            binderFile = new BinderFile();
        }
        binderFile.setId(binderFileVO.getItemId());
        binderFile.setObjectId(binderFileVO.getObjectId());
        presenter.setData(binderFile);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolBar = view.findViewById(R.id.toolbar_page_group);
        // The navigation button forwards to the host activity's back handling, and does nothing
        // when no host is attached.
        toolBar.setNavigationOnClickListener(v -> onBackClick(v));
        toolBar.setTitle(binderFile.getName());

        // pagesContainer must be found before attachView below, because attaching with data
        // already set calls setListItems, which writes into this container.
        pagesContainer = view.findViewById(R.id.multi_pages_container);
        pagesContainer.setOnPreviewClickListener(this);

        presenter.attachView(this);
        View closeView = view.findViewById(R.id.btn_close);
        closeView.setOnClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is stored in mRootView as well as returned.
        mRootView = inflater.inflate(R.layout.fragment_page_group, container, false);
        return mRootView;
    }

    @Override
    public void onPreviewClick(BinderPage page) {
        // Wraps the tapped page with code 169 and hands it to EventBus before the host is dismissed.
        ItemPayload payload = new ItemPayload(page, 169);
        EventBus.getDefault().post(payload);
        DimenUtil.dismiss(getHostActivity());
    }

    @Override
    public void onPreviewChanged(BinderPage page, boolean previewed) {

    }

    @Override
    public void setListItems(List<BinderPage> list) {
        pagesContainer.setListItems(list);
    }

    /**
     * Registered only on the close button in this class.
     */
    @Override
    public void onClick(View v) {
        DimenUtil.dismiss(getHostActivity());
    }
}
