/*
 * Lets the user adjust the crop corners on a scanned page image and then hands the result to the
 * shared scan view model. The image path arrives in the fragment arguments and is decoded into the
 * crop view each time the fragment resumes. Tapping Done disables the item and passes the bitmap,
 * the crop points, the path and mCallback to cropPage. The callback re-enables Done, and on
 * success it navigates up. The toolbar becomes the activity's support action bar, and the options
 * menu is requested only when that bar exists.
 */
package com.belrazo.binder.ui.scan;

import android.graphics.BitmapFactory;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.google.android.material.color.MaterialColors;
import com.belrazo.mepsdk.R;

import me.pqpo.smartcropperlib.view.CropImageView;

import core.AppContext;

@RequiresApi(21)
public class CropDocFragment extends Fragment {

    private static final String TAG = CropDocFragment.class.getSimpleName();
    /**
     * Key under which the caller puts the path of the image file to crop in the fragment
     * arguments; onCreate reads it once.
     */
    static final String ARG_CROP_FILE_NAME = "crop_file_name";

    private DocScanViewModel mViewModel;

    private String mCropFileName;

    private CropImageView mCropImageView;
    private MenuItem item;

    /**
     * Runs when cropPage reports back: Done is re-enabled whether or not the crop worked, so a
     * failed crop can be retried, and only a successful one leaves the screen.
     */
    private final DocScanViewModel.Callback mCallback = (success) -> {
        updateMenu(true);
        if (success) {
            returnManageView();
        }
    };

    /**
     * Colours the whole title, spanning 0 to its length, with the theme's colorPrimary when
     * enabled or colorOnDisabled when not, falling back to 0 if the attribute is missing, and
     * enables the item to match. Needs item, which is only set once the options menu has been
     * created.
     */
    private void updateMenu(boolean enable) {
        SpannableString title = new SpannableString(AppContext.getString(R.string.Done));
        title.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(),
                enable ? R.attr.colorPrimary : R.attr.colorOnDisabled, 0)), 0, title.length(), 0);
        item.setTitle(title);
        item.setEnabled(enable);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mCropFileName = args.getString(ARG_CROP_FILE_NAME);
        }

        // Scoped to the activity, so this fragment shares one DocScanViewModel instance with
        // DocScanActivity and any other fragment of that activity that asks for it.
        mViewModel = ViewModelProviders.of(getActivity()).get(DocScanViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_branding_text, menu);
        item = menu.findItem(R.id.menu_item_text);
        updateMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_item_text) {
            // Done is disabled before the crop starts so a second tap cannot start another one
            // while this one is pending; mCallback turns it back on.
            updateMenu(false);
            mViewModel.cropPage(mCropImageView.getBitmap(), mCropImageView.getCropPoints(),
                    mCropFileName, mCallback);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Decoding runs on every resume, so returning to the screen reloads the image from disk
        // into the crop view; with no file name the view is left as it is.
        if (!TextUtils.isEmpty(mCropFileName)) {
            mCropImageView.setImageToCrop(BitmapFactory.decodeFile(mCropFileName));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_crop_doc, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            final Toolbar toolbar = view.findViewById(R.id.toolbar_crop_doc);
            activity.setSupportActionBar(toolbar);

            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);

                // The menu is only requested when a support action bar exists, so without one Done
                // never appears.
                setHasOptionsMenu(true);
            }

            toolbar.setNavigationOnClickListener(v -> Navigation.findNavController(v).navigateUp());
        }

        mCropImageView = view.findViewById(R.id.crop_doc_body);
    }

    private void returnManageView() {
        // Any view inside the navigation host can find the controller; the crop view is used
        // because it is kept as a field.
        Navigation.findNavController(mCropImageView).navigateUp();
    }
}
