package binder.transaction.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.widget.ClickableViewHolder;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.board.helpers.FileNameUtils;
import app.util.AvatarImageLoader;
import app.util.EntityFileUtil;
import app.util.PageHelper;
import core.AppContext;

public class TransactionAttachmentAdapter extends RecyclerView.Adapter<TransactionAttachmentAdapter.AttachmentViewHolder> {
    private final static String TAG = "a";
    private final BinderTransaction transaction;
    private List<BinderTransaction.MandatoryReadAttachment> items = new ArrayList<>();
    private Context context;

    private Boolean fromTransactionOverview = false;


    /**
     * Row holder. The attachment field keeps the entity last bound, so a click opens exactly what
     * the row shows.
     */
    class AttachmentViewHolder extends ClickableViewHolder {

        private final ImageView thumbnailView;

        private final TextView nameView;
        private EntityBase attachment;
        private MaterialTextView resendView;
        private ViewGroup reviewGroup;
        private ImageView reviewIcon;

        public AttachmentViewHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
            nameView = itemView.findViewById(R.id.tv_name);
            resendView = itemView.findViewById(R.id.tv_resend);

            reviewGroup = itemView.findViewById(R.id.group_review);
            reviewIcon = itemView.findViewById(R.id.iv_review);

        }

        /**
         * The name comes from the file or page itself and falls back to the page-type label when
         * it is empty. For a file, its first page drives the thumbnail. When no page is available
         * (a file without a first page, or an entity that is neither type), the icon is chosen
         * from the file type instead.
         */
        private void bindAttachment(EntityBase attachment) {
            this.attachment = attachment;
            if (attachment != null) {
                PageEntity pageEntity = null;
                String name = null;
                if (attachment instanceof BinderFile) {
                    BinderFile pageEntity0 = (BinderFile) attachment;
                    pageEntity = pageEntity0.getFirstPage();
                    name = pageEntity0.getName();
                } else {
                    if (attachment instanceof PageEntity) {
                        pageEntity = (PageEntity) attachment;
                        name = pageEntity.getName();
                    }
                }
                if (TextUtils.isEmpty(name)) {
                    name = PageHelper.getPageTypeLabel(pageEntity);
                }
                if (!TextUtils.isEmpty(name)) {
                    nameView.setText(name);
                } else {
                    nameView.setText("");
                }

                //select different img via the file type
                BinderFile file = attachment instanceof BinderFile ? (BinderFile) attachment : null;
                if(pageEntity != null) {
                    AvatarImageLoader.loadPageThumbnailWithPlaceholder(pageEntity, thumbnailView, R.drawable.ic_file_generic);
                }else {
                    String fileType = FileNameUtils.getFileType(file);
                    int imgId = EntityFileUtil.getFileIcon(fileType);
                    thumbnailView.setImageResource(imgId);
                }
            }
        }

        private void bindFirstItem(TodoEntity todo) {
            if (todo != null) {
                List<EntityBase> itemList = todo.getReferences();
                if (itemList != null && !itemList.isEmpty()) {
                    bindAttachment(itemList.get(0));
                }
            }
        }

        @Override
        public void onBindItem(int position) {
            BinderTransaction.MandatoryReadAttachment itemData = getItem(position);
            bindFirstItem(itemData.reference);
            List<String> reviewedIds = AppContext.getSessionManager().getReviewedIds();
            // Reviewed rows get the second background, hide the resend text and show the review
            // icon. Rows not yet reviewed get the reverse.
            if (reviewedIds.contains(itemData.reference.getId())) {
                reviewGroup.setBackground(AppContext.getContext().getResources().getDrawable(R.drawable.transaction_attachment_review_send_2));
                resendView.setVisibility(View.GONE);
                reviewIcon.setVisibility(View.VISIBLE);
            } else {
                reviewGroup.setBackground(AppContext.getContext().getResources().getDrawable(R.drawable.transaction_attachment_review_send));
                resendView.setVisibility(View.VISIBLE);
                reviewIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemClick(View view, int position) {
            Log.i(TAG, "onItemClick: mFileOrPage={}, mBaseObject={}", attachment, transaction);
            BinderTransaction.MandatoryReadAttachment currentItem = getItem(position);
            List<String> reviewedIds = AppContext.getSessionManager().getReviewedIds();
            // needsReview is worked out at click time from the current session list, so a row
            // reviewed since its last bind opens as already reviewed.
            boolean needsReview = !reviewedIds.contains(currentItem.reference.getId());



            // Taps are ignored when nothing has been bound to the row, or when the adapter was
            // built without a transaction.
            if (attachment != null && transaction != null) {
                // A fresh Binder2 is filled with only the transaction's object id for the
                // navigator.
                Binder2 binder = new Binder2();
                binder.setObjectId(transaction.getObjectId());
                openAttachment(AppContext.getContext(), binder,attachment, currentItem, needsReview);

            }
        }


    }
    /**
     * Only PageEntity or BinderFile entities are opened; any other entity returns without
     * navigating. The row item is wrapped in a MandatoryReadAttachmentVO and passed to the
     * navigator together with needsReview and the fromTransactionOverview flag.
     */
    private void openAttachment(Context context,Binder2 binder, EntityBase entity,final  BinderTransaction.MandatoryReadAttachment item, boolean needsReview) {
        if (binder != null && transaction != null && item != null) {
            if (!((entity instanceof PageEntity) || (entity instanceof BinderFile))) {
                return;
            }



            MandatoryReadAttachmentVO vo = new MandatoryReadAttachmentVO();
            vo.setAttachment(item);
            BinderNavigator.navigateToMandatoryReadAttachment(context, binder, transaction, entity, vo, true, true,needsReview,fromTransactionOverview,true);


        }
    }

    /**
     * Returns null for a position outside 0..size-1; for example, position 3 in a three-item list
     * gives null.
     */
    public BinderTransaction.MandatoryReadAttachment getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public TransactionAttachmentAdapter(Context context, BinderTransaction transaction) {
        super();
        // Stable ids are off, so RecyclerView does not rely on item ids to track rows when the
        // data changes.
        super.setHasStableIds(false);
        this.context = context;
        this.transaction = transaction;
    }

    @Override
    public TransactionAttachmentAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_transaction_review_attachments, parent, false);
        return new TransactionAttachmentAdapter.AttachmentViewHolder(itemView);
    }

    /**
     * A null list is ignored and keeps the current rows. Otherwise the elements are copied into
     * the adapter's own list, so later changes to the caller's list do not show until setData runs
     * again, and every row is rebound.
     */
    public void setData(List<BinderTransaction.MandatoryReadAttachment> data) {
        Log.i(TAG, "setData: data={}", data);
        if (data != null) {
            this.items.clear();
            this.items.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return getSize();
    }

    protected int getSize() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(TransactionAttachmentAdapter.AttachmentViewHolder viewHolder, int position) {
        viewHolder.onBindItem(position);
    }

    /**
     * The flag is read only when a row is opened, so it must be set before the user taps; rows
     * already on screen need no rebind.
     */
    public void setFromTransactionOverview(Boolean fromTransactionOverview) {
        this.fromTransactionOverview = fromTransactionOverview;
    }
}
