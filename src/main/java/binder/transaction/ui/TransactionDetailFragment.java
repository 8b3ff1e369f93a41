/*
 * Shows the detail screen for one transaction, acting as the view its TransactionPresenter drives
 * and as the listener for step actions raised by the TransactionDetailViewHolder. Presenter
 * results such as steps, attachments and retries are forwarded to the public viewHolder field, so
 * they have no effect until that field is set. User step actions go the other way, to the
 * presenter and to the transaction's callback URL. The toolbar and options menu handle going back,
 * pinning and opening the conversation. Attachment taps either share the file after a permission
 * request or open the attachment screen.
 */
package binder.transaction.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.TodoEntity;
import app.binder.model.FeedItem;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;

import app.binder.files.AbsFlowDetailsFragment;
import app.callback.ProfileInteractorImpl;
import core.AppContext;
import app.fileinfo.AnnotationSource;
import app.util.DownloadHelper;
import permission.PermissionRequester;

import java.util.List;

public abstract class TransactionDetailFragment
        extends AbsFlowDetailsFragment<TransactionPresenter, BinderTransaction, TransactionDetailViewHolder>
        implements TransactionView, TransactionDetailViewHolder.TransactionActionListener {
    public static final String TAG = TransactionDetailFragment.class.getSimpleName();

    public TransactionDetailViewHolder viewHolder;

    /**
     * Reads the "feed_sequence" argument and falls back to 0 when the fragment has no arguments or
     * the key is absent. The value is passed to MepClient.openChat from the View in Timeline menu
     * item.
     */
    private long getFeedSequence() {
        return getArguments() != null ? getArguments().getLong("feed_sequence", 0L) : 0L;
    }

    @Override
    public void showAttachments(List<TodoEntity> attachments) {
        if (viewHolder != null) {
            viewHolder.bindAttachments(attachments);
        }
    }

    /**
     * Decides whether the pin item is added to the options menu, checking in a fixed order. A
     * standard-type binder is never pinnable, a pin editor type of 0 always is, and otherwise the
     * profile's binder setting decides. When binder is null, both binder checks are skipped and
     * only the profile setting counts.
     */
    public boolean canPin() {
        if (binder != null && binder.isStandardType()) {
            return false;
        }
        if (binder != null && binder.getPinEditorType() == 0) {
            return true;
        }

        return ProfileInteractorImpl.getInstance().getBinderInfo().isPinAllowed();
    }

    @Override
    public void refreshView() {
        if (null != viewHolder) {
            viewHolder.retryAction();
        }
    }

    /**
     * True only when the "arg_start_from_tag" argument exists and equals 5. It switches the menu
     * to the conversation wording, adds the View in Timeline item, and is passed on when opening
     * attachments.
     */
    protected boolean isFromTimeline() {
        return getArguments() != null && getArguments().containsKey("arg_start_from_tag") && getArguments().getInt("arg_start_from_tag") == 5;
    }

    /**
     * The step list is not read. The holder is only told its bind finished, and the subclass's
     * onBindComplete does the rebuilding; the two methods below behave the same way.
     */
    @Override
    public void showSteps(List<BinderTransaction.Step> steps) {
        if (null != viewHolder) {
            viewHolder.onBindComplete();
        }
    }

    /**
     * Puts the transaction title into the toolbar. Nothing changes while either the entity or the
     * toolbar is still null.
     */
    @Override
    public void showLoading() {
        if (null != entity && null != toolbar)
            toolbar.setTitle(entity.getTitle());
    }

    @Override
    public void showStepsUpdated(List<BinderTransaction.Step> steps) {
        if (null != viewHolder) {
            viewHolder.onBindComplete();
        }
    }

    @Override
    public void showStepsRefreshed(List<BinderTransaction.Step> steps) {
        if (null != viewHolder) {
            viewHolder.onBindComplete();
        }
    }

    @Override
    public void onTransactionChanged() {
        if (null != presenter) {
            presenter.updateTransactionViewTime();
        }
    }

    /**
     * Expects at least one step, because get(0) is called unconditionally. The first step is
     * submitted through the presenter, and a second step, when present, is the one posted with the
     * action to the callback URL. With no presenter, neither call happens.
     */
    @Override
    public void onStepsSelected(List<BinderTransaction.Step> steps, BinderTransaction.StepAction action) {
        if (null != presenter) {
            presenter.submitStep(steps.get(0));

            if (steps.size() > 1) {
                //callback action
                TransactionPresenter.postToCallbackUrl(entity, steps.get(1), action);
            }
        }
    }

    /**
     * Submits the response first and then posts the same step and action to the callback URL. Both
     * calls are skipped when the presenter is null.
     */
    @Override
    public void onStepActionClicked(BinderTransaction.Step step, BinderTransaction.StepAction action, int position) {
        if (null != presenter) {
            presenter.submitStepResponse(step, action, position);

            //callback action
            TransactionPresenter.postToCallbackUrl(entity, step, action);
        }
    }

    /**
     * Shares a tapped attachment once the permission request with id 20160 reports back. A
     * BinderFile is shared as is, while a PageEntity shares the file it belongs to with the flag
     * set to true. Other entity types and a detached fragment are ignored. The presenter is cast
     * to AnnotationSource, so it must implement that type.
     */
    @Override
    public void showEntity(EntityBase entityBase) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (entityBase instanceof BinderFile) {
            mPermissionHelper.requestPermissionsById(activity, 20160, new PermissionRequester.PermissionCallback() {
                @Override
                public void onResult(int requestCode) {
                    DownloadHelper.shareItemOrSignature(getActivity(), (AnnotationSource) presenter, (BinderFile) entityBase, false,
                            new DownloadHelper.ShareCallback() {
                        @Override
                        public void onLink(String id, ResourceEntity resource) {
                            if (presenter != null) {
                                presenter.shareViewUrl(id, resource);
                            }
                        }

                        @Override
                        public void onFiles(String id, List<PageEntity> pages, boolean flag) {
                            if (presenter != null) {
                                presenter.requestViewUrl(id, pages, flag);
                            }
                        }
                    });
                }
            });
        } else if (entityBase instanceof PageEntity) {
            mPermissionHelper.requestPermissionsById(activity, 20160, new PermissionRequester.PermissionCallback() {
                @Override
                public void onResult(int requestCode) {
                    DownloadHelper.shareItemOrSignature(getActivity(), (AnnotationSource) presenter, ((PageEntity) entityBase).getFile(), true,
                            new DownloadHelper.ShareCallback() {
                        @Override
                        public void onLink(String id, ResourceEntity resource) {
                            if (presenter != null) {
                                presenter.shareViewUrl(id, resource);
                            }
                        }

                        @Override
                        public void onFiles(String id, List<PageEntity> pages, boolean flag) {
                            if (presenter != null) {
                                presenter.requestViewUrl(id, pages, flag);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Installs the flow toolbar as the support action bar with an up arrow. Its navigation click
     * goes through onBackPressed, while the home item in onOptionsItemSelected finishes the
     * activity instead. setHasOptionsMenu(true) is what makes onCreateOptionsMenu below run.
     */
    @Override
    protected void initExtraViews() {
        toolbar = (MaterialToolbar) findViewById(R.id.toolbar_flow_detail);
        toolbar.setVisibility(shouldShowToolbar() ? View.VISIBLE : View.GONE);
        toolbar.setTitleTextAppearance(getContext(), R.style.TextAppearance_Widget_AppCompat_Toolbar_Title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != getActivity()) {
                    getActivity().onBackPressed();
                }
            }
        });
        setHasOptionsMenu(true);

        if (null != getActivity()) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Turns the URL string into a Uri and hands it to DownloadHelper together with the title.
     */
    @Override
    public void showPublicViewUrl(String url, String title) {
        DownloadHelper.download2(getActivity(), Uri.parse(url), title);
    }

    @Override
    public void showError(int code, String err) {
        // Errors are ignored here.
    }

    @Override
    protected void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * Item 1026 is the pin toggle. It reads Pin when entity.getPin() is empty and Unpin otherwise,
     * using the conversation wording when opened from the timeline. Item 1023 is added only in the
     * timeline case. The entity must be non-null whenever canPin() returns true.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isFromTimeline()) {
            if (canPin()) {
                menu.add(0, 1026, 2, getString(TextUtils.isEmpty(entity.getPin()) ? R.string.Pin_to_Conversation : R.string.Unpin_from_Conversation));
            }
            menu.add(0, 1023, 3, R.string.View_in_Timeline);
        } else {
            if (canPin()) {
                menu.add(0, 1026, 2, getString(TextUtils.isEmpty(entity.getPin()) ? R.string.Pin : R.string.Unpin));
            }
        }
    }

    /**
     * After the superclass teardown, empties the app-wide activity stack held by AppContext every
     * time this fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        AppContext.getInstance().getActivityStack().clear();
    }

    /**
     * For 1026, an empty pin means pin: for example, no pin gives setPinned("transaction", id,
     * true), and an existing pin gives false. 1023 opens the chat at the stored feed sequence.
     * Every branch still returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getActivity().finish();
        } else if (itemId == 1026) {
            if (presenter != null) {
                boolean shouldPin = TextUtils.isEmpty(entity.getPin());
                presenter.setPinned("transaction", entity.getId(), shouldPin);
            }
        } else if (itemId == 1023) {
            MepClient.openChat(entity.getDisplayTitle(), getFeedSequence(), null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws only adapter position 0. Nothing happens once the fragment is detached or while the
     * adapter is null.
     */
    @Override
    public void showTransactionChanged() {
        if (getActivity() == null) {
            return;
        }

        if (feedAdapter != null) {
            feedAdapter.notifyItemChanged(0);
        }
    }

    /**
     * After the superclass shows the preview, the presenter drops its listeners, reloads the
     * transaction and fetches its attachments, in that order.
     */
    @Override
    public void showPreview(FeedItem entity) {
        super.showPreview(entity);
        if(presenter != null) {
            presenter.detachListeners();
            presenter.refreshTransaction();
            presenter.fetchFlowAttachments();
        }
    }

    /**
     * Opens the tapped attachment with the current binder and transaction, passing whether this
     * screen was started from the timeline.
     */
    @Override
    public void onItemAction(EntityBase entityBase) {
        //open attachments
        BinderNavigator.navigateToMandatoryReadAttachment(getActivity(), binder, entity,
                entityBase, null, true, true, false, isFromTimeline(), true);
    }

    @Override
    protected TransactionPresenter createPresenter() {
        return new TransactionPresenter();
    }

}
