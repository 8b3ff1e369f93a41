/*
 * Hosts the screen for one step group of a transaction, acting as the passive view that
 * TransactionStepsPresenterImpl drives. Arguments from newArguments identify the transaction and
 * group order numbers, and onCreate turns them into a presenter. onViewCreated binds the widgets
 * and toolbar, then attaches the presenter, which at once pushes the header, one outcome state and
 * the step list. onDestroyView detaches it again. The show* callbacks switch between the live
 * progress bar and a status group holding a static bar and a colored label.
 */
package app.binder.process;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.AppContext;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.mepsdk.R;

import java.util.Collection;

public class TransactionStepsFragment extends BaseFragment implements TransactionStepsView {
    private TextView badge;
    private TextView title;
    private TextView subtitle;
    private MXGroupStepsProgressView progress;
    private View statusGroup;
    private TextView status;
    private TextView yours;
    private MXGroupStepsProgressView progressEmpty;

    private StepsAdapter stepsAdapter;

    private int animationDuration = 300;

    private TransactionStepsPresenter presenter;

    /**
     * Keys written here must match those read in onCreate; the presenter shows the pending state
     * when orderNumber is greater than currentOrderNumber.
     */
    public static Bundle newArguments(@NonNull BinderTransaction transaction, int orderNumber, int currentOrderNumber) {
        final Bundle args = new Bundle();
        args.putString("object_id", transaction.getObjectId());
        args.putString("item_id", transaction.getId());
        args.putInt("order_number", orderNumber);
        args.putInt("current_order_number", currentOrderNumber);
        return args;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_transaction_group_steps, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the presenter stays unset; a missing order number reads as -1.
        final Bundle args = getArguments();
        if (args != null) {
            BinderTransaction transaction = BinderTransaction.find(args.getString("object_id", ""), args.getString("item_id", ""));
            int orderNumber = args.getInt("order_number", -1);
            int currentOrderNumber = args.getInt("current_order_number", -1);
            presenter = new TransactionStepsPresenterImpl(transaction, orderNumber, currentOrderNumber);
        }
        // Created here, not in onViewCreated, so the adapter outlives a recreated view and exists
        // before the presenter first calls showSteps.
        stepsAdapter = new StepsAdapter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the presenter's feed listener and view reference so no callback reaches the
        // destroyed widgets.
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and is handled like the back button.
        if (android.R.id.home == item.getItemId()) {
            final Activity a = getHostActivity();
            if (a != null) {
                a.onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppCompatActivity a = (AppCompatActivity) getHostActivity();
        if (a != null) {
            Toolbar toolbar = view.findViewById(R.id.trans_group_step_toolbar);
            a.setSupportActionBar(toolbar);
            final ActionBar actionBar = a.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // Needed so the fragment receives onOptionsItemSelected for the up arrow.
                setHasOptionsMenu(true);
            }
        }

        badge = view.findViewById(R.id.trans_group_step_badge);
        title = view.findViewById(R.id.trans_group_step_title);
        subtitle = view.findViewById(R.id.trans_group_step_subtitle);
        progress = view.findViewById(R.id.trans_group_step_progress);
        statusGroup = view.findViewById(R.id.trans_group_step_status_group);
        progressEmpty = view.findViewById(R.id.trans_group_step_progress_empty);
        status = view.findViewById(R.id.trans_group_step_status);
        yours = view.findViewById(R.id.trans_group_step_yours);

        showYourStep();

        //Steps
        final RecyclerView stepList = view.findViewById(R.id.trans_group_step_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        stepList.setLayoutManager(layoutManager);
        stepList.setAdapter(stepsAdapter);

        // Must come last: attaching immediately calls the show* methods, which use the widgets and
        // adapter set up above.
        presenter.attachView(this);
    }

    private void showYourStep() {
        final int color = AppContext.getColor(R.color.mxDarkYellow);
        yours.setText(R.string.YOUR_STEP);
        yours.setTextColor(color);
        // mutate gives this view its own drawable, so recoloring it does not change other views
        // sharing the background; alpha 25 of 255 leaves a faint tint behind the full-color text.
        final GradientDrawable bgDark = (GradientDrawable) yours.getBackground().mutate();
        bgDark.setColor(color);
        bgDark.setAlpha(25);
    }

    private void showStatus(@StringRes int textId, @ColorRes int color) {
        status.setVisibility(View.VISIBLE);
        status.setText(textId);
        // The parameter is reused: a color resource id comes in and is replaced by the resolved
        // color value.
        color = AppContext.getColor(color);
        status.setTextColor(color);
        final GradientDrawable bgDark = (GradientDrawable) status.getBackground().mutate();
        bgDark.setColor(color);
        bgDark.setAlpha(25);
    }

    @Override
    public void showStepInfo(int stepNumber, String stepTitle, int required, int total) {
        badge.setText(AppContext.getString(R.string.STEP_X, stepNumber));
        this.title.setText(stepTitle);
        subtitle.setText(AppContext.getString(R.string.x_Total_x_Required, total, required));
    }

    @Override
    public void showSteps(Collection<BinderTransaction.Step> steps) {
        stepsAdapter.setSteps(steps);
    }

    @Override
    public void showProgressComplete(int required, boolean isFinished) {
        progress.setVisibility(View.GONE);
        statusGroup.setVisibility(View.VISIBLE);
        progressEmpty.setVisibility(View.VISIBLE);
        // Fills the static bar, e.g. 3 of 3 for three required approvals, in state 100. The yours
        // label shows when the presenter found the current user among the assignees.
        progressEmpty.setProgress(required, required);
        progressEmpty.setState(100);
        this.yours.setVisibility(isFinished ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showPending(int required, boolean isFinished) {
        progress.setVisibility(View.GONE);
        statusGroup.setVisibility(View.VISIBLE);
        progressEmpty.setVisibility(View.VISIBLE);
        progressEmpty.setProgress(0, required);
        // An empty bar, 0 of required in state 300, with the status label hidden.
        progressEmpty.setState(300);
        status.setVisibility(View.GONE);
        this.yours.setVisibility(isFinished ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showInProgress(int approve, int required) {
        // The only state using the live bar: status group and yours label are hidden and the bar
        // shows approvals so far against the requirement.
        statusGroup.setVisibility(View.GONE);
        yours.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(approve, required);
        progress.setState(200);
    }

    @Override
    public void close() {
        final Activity a = getHostActivity();
        // Repeated close calls, such as one per matching deleted item, finish the activity only
        // once.
        if (a != null && !a.isFinishing()) {
            a.finish();
        }
    }

    @Override
    public void showDeclined(boolean isFinished) {
        progress.setVisibility(View.GONE);
        statusGroup.setVisibility(View.VISIBLE);
        // Declined and canceled hide the static bar and show only the colored status label.
        progressEmpty.setVisibility(View.GONE);
        showStatus(R.string.DECLINED, R.color.mxRed);
        this.yours.setVisibility(isFinished ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showCanceled(boolean isFinished) {
        progress.setVisibility(View.GONE);
        statusGroup.setVisibility(View.VISIBLE);
        progressEmpty.setVisibility(View.GONE);
        showStatus(R.string.CANCELED, R.color.mxGrey40);
        this.yours.setVisibility(isFinished ? View.VISIBLE : View.GONE);
    }
}
