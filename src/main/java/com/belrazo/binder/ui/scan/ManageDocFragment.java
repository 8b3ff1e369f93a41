/*
 * Shows the scanned pages of the current document in a swipeable pager and lets the user delete,
 * crop, rescan, rename and send them, all through the activity-scoped DocScanViewModel. The view
 * model reports page additions, crops and deletions to mEventListener, and each report runs
 * onPagesUpdated, which reloads the adapter, picks a valid page and refreshes the "page x of y"
 * label. mCurrentPosition is the shared state: swipes write it through mOnPageChangeListener, and
 * the delete and crop actions read it. onCreate must run first to create the view model and
 * adapter, onViewCreated binds the views to them, and onResume then does the first refresh.
 */
package com.belrazo.binder.ui.scan;

import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ManageDocFragment extends BaseFragment {
    private static final String TAG = ManageDocFragment.class.getSimpleName();
    private static final String DLG_CLOSE = "dlg_close";
    /**
     * Matched against a CommonDialog's tag in getView to decide whether that dialog gets the
     * rename edit field.
     */
    private static final String DLG_RENAME = "dlg_rename";
    private DocScanViewModel mViewModel;
    private ImageButton mScanButton;
    private MaterialButton mCropButton;
    private MaterialButton mDeleteButton;
    private ViewPager mViewPager;
    private DocPagerAdapter mAdapter;
    private TextView mPageInfoTextView;
    private TextView mTitleTv;

    /**
     * Hands the crop screen the file name of the visible page under "crop_file_name". This relies
     * on mCurrentPosition being in range, which onPagesUpdated ensures whenever any page exists.
     */
    private Bundle getCropBundle() {
        Bundle crop = new Bundle();
        crop.putString("crop_file_name", mAdapter.getPage(mCurrentPosition));
        return crop;
    }

    /**
     * When the list becomes empty, it navigates back to scanning instead of showing an empty
     * pager. Otherwise it keeps the position if it is still valid. For example, with pages [a,b,c]
     * and position 2, deleting c gives count 2, and since 2 >= 2 the position becomes 1. An add of
     * a fourth page always jumps to position 3.
     */
    private void onPagesUpdated(boolean isAdd) {
        List<String> pages = mViewModel.getPages();
        final int count = pages.size();
        if (count == 0) {
            // No pages left, go back to scanning
            Navigation.findNavController(mViewPager).navigate(R.id.action_manageDocFragment_to_scanDocFragment);
            return;
        }

        Log.d(TAG, "onPagesUpdated, pages count = " + count);
        mAdapter.setPages(pages);
        // The adapter must report the new count before setCurrentItem, or the pager could clamp
        // the item to the old page range.
        mAdapter.notifyDataSetChanged();

        // Select the last page when a page was added or the current position is out of range
        if (isAdd || mCurrentPosition < 0 || mCurrentPosition >= count) {
            mCurrentPosition = count - 1;
        }
        // The jump happens without a scroll animation, so a deletion or addition simply shows the
        // resulting page.
        mViewPager.setCurrentItem(mCurrentPosition, false);
        Log.d(TAG, "onPagesUpdated, scroll to page " + mCurrentPosition);
        updateInfoView();
    }

    /**
     * Removes the page under the current position. The pager is not refreshed here; that is left
     * to mEventListener once the view model reports the change.
     */
    private final View.OnClickListener mDeleteClickListener = v -> {
        String page = mAdapter.getPage(this.mCurrentPosition);
        mViewModel.removePage(page);
    };

    /**
     * Only an added page moves the selection to the end. Crops and deletions keep the current
     * position when it is still in range.
     */
    private final DocScanViewModel.EventListener mEventListener = new DocScanViewModel.EventListener() {
        @Override
        public void onPageAdded(String pageUrl) {
            onPagesUpdated(true);
        }

        @Override
        public void onPageCropped(String pageUrl) {
            onPagesUpdated(false);
        }

        @Override
        public void onPageDeleted(String pageUrl) {
            onPagesUpdated(false);
        }
    };

    /**
     * Keeps mCurrentPosition in step with user swipes, so that delete and crop act on the page
     * actually on screen.
     */
    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            mCurrentPosition = i;
            Log.d(TAG, "onPageSelected: " + i);
            updateInfoView();
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * Does nothing if the fragment is not attached to an activity. The edit field starts with the
     * current file name fully selected, so typing replaces it.
     */
    private void showRenameDialog() {
        FragmentActivity activity;
        if ((activity = getFragmentActivity()) == null) {
            return;
        }
        View customView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
        final EditText editText = customView.findViewById(R.id.editText);
        editText.setSingleLine();
        editText.setText(mViewModel.getFileName());
        editText.selectAll();
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity);
        builder.setTitle(R.string.Rename)
                .setView(customView)
                .setPositiveButton(R.string.Rename, (dialog, which) -> {
                    String filename = editText.getText().toString();
                    // An empty name is ignored, which keeps the old file name and title. The soft
                    // keyboard is hidden in both cases.
                    if (!TextUtils.isEmpty(filename)) {
                        mViewModel.updateFileName(filename);
                        mTitleTv.setText(filename);
                    }
                    DimenUtil.hideSoftKeyboard(getFragmentActivity(), editText);
                })
                .setNegativeButton(R.string.Cancel, null);
        builder.show();

    }

    @Override
    public View getView(CommonDialog dialog) {
        // Only dialogs tagged DLG_RENAME get the prefilled single-line edit view; every other tag
        // falls back to the base fragment's view.
        if (DLG_RENAME.equals(dialog.getTag())) {
            View customView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
            final EditText editText = customView.findViewById(R.id.editText);
            editText.setSingleLine();
            editText.setText(mViewModel.getFileName());
            editText.selectAll();
            return customView;
        }
        return super.getView(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        final FragmentActivity activity = getFragmentActivity();
        if (activity != null) {
            // The view model is scoped to the activity, so it is the same instance that
            // ScanDocFragment obtains and the page list is shared between them. If there is no
            // activity here, mViewModel and mAdapter stay null.
            mViewModel = ViewModelProviders.of(activity).get(DocScanViewModel.class);
            mViewModel.setEventListener(mEventListener);
            mAdapter = new DocPagerAdapter(activity);
        }
    }

    /**
     * -1 means no page has been chosen yet. The first onPagesUpdated with pages present replaces
     * it with the last index.
     */
    private int mCurrentPosition = -1;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_branding_text, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_item_text);
        SpannableString send = new SpannableString(getString(R.string.Send));
        // Tints the "Send" title with the theme's colorPrimary, using 0 if the attribute cannot be
        // resolved.
        send.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)),0, send.length(), 0);
        menuItem.setTitle(send);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle extras) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_manage_doc, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_item_text) {
            // The progress indicator is shown before PDF creation starts; nothing in this class
            // hides it.
            showProgress();
            mViewModel.createPdf();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Detached while paused, so pager changes made off screen do not update the page label or
        // position through the listener.
        mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The refresh runs before the listener is re-added, so the programmatic jump to
        // mCurrentPosition here is not echoed back through onPageSelected.
        onPagesUpdated(false);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, bundle);
        // The cast assumes the host is an AppCompatActivity, because setSupportActionBar needs it.
        AppCompatActivity activity = (AppCompatActivity) getFragmentActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar_manage_doc);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // The Send menu is enabled only once a support action bar exists to hold it.
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar's up arrow cancels the whole scan session through the view model
                    // instead of navigating back one screen.
                    mViewModel.cancel();
                }
            });
        }
        mTitleTv = view.findViewById(R.id.tv_manage_doc_title);
        mTitleTv.setText(mViewModel.getFileName());
        mTitleTv.setOnClickListener(v -> {
            showRenameDialog();
        });
        mCropButton = view.findViewById(R.id.manage_doc_crop);
        mCropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.findNavController(mCropButton).navigate(R.id.action_manageDocFragment_to_cropDocFragment, getCropBundle());
            }
        });
        mScanButton = view.findViewById(R.id.manage_doc_scan);
        mScanButton.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_manageDocFragment_to_scanDocFragment));
        mDeleteButton = view.findViewById(R.id.manage_doc_delete);
        mDeleteButton.setOnClickListener(mDeleteClickListener);
        mPageInfoTextView = view.findViewById(R.id.manage_doc_info);
        mViewPager = view.findViewById(R.id.manage_doc_page);
        // The adapter comes from onCreate, so pages appear only after onResume triggers
        // onPagesUpdated.
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * The label is 1-based. Position 0 of 3 pages is shown with the values 1 and 3, and an empty
     * adapter shows 0 and 0 instead of a position past the end.
     */
    private void updateInfoView() {
        final int pageCount = mAdapter.getCount();
        final int pageIndex = (pageCount == 0) ? 0 : (mCurrentPosition + 1);
        mPageInfoTextView.setText(
                getString(R.string.page_count_format, pageIndex, pageCount)
        );
    }
}
