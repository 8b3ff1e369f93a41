/*
 * Binds one binder entity row in a list. The constructors look up optional subviews by id, callers
 * then set the item, binder context and meta flag, and onBindItem fills the binder-name row from
 * them. That row shows the binder's display name and an external marker, and the binder is taken
 * from a task's own binder id before the feed context's. A tap on the binder name is passed to the
 * ItemActionListener. Subclasses use showNameAndTime and getLastWorkflowStatus for their own
 * content.
 */
package app.binder.files;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.binder.model.FeedItem;
import app.callback.ProfileInteractorImpl;
import app.util.BinderUtil2;
import app.util.DateTimeUtils;
import app.util.ExternalIndicator;
import app.util.UserNameUtil;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.WorkflowFolder;
import com.belrazo.binder.ui.widget.ClickableViewHolder;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.R;

public class BinderItemViewHolder<T extends EntityBase> extends ClickableViewHolder implements View.OnClickListener {
    /**
     * Rows start enabled and with details shown. The binder-name row stays hidden until
     * setShowMeta(true) is called before binding.
     */
    protected boolean enabled = true;
    protected boolean showDetails = true;
    protected boolean showMeta = false;
    protected Activity activity;
    protected final boolean swipeable;
    protected final boolean flag;
    protected final Context context;
    protected T item;
    protected ItemActionListener listener;
    protected NameAndTimeTextView nameAndTime;
    protected ViewGroup nameLayout;
    protected TextView binderNameView;
    protected ImageView externalIndicator;
    protected FeedItem binderContext;
    protected CurrentUser currentUser;
    protected boolean expanded = false;
    protected int position;

    public BinderItemViewHolder(Context context, View itemView, ItemActionListener listener) {
        this(context, itemView, listener, false);
    }

    public BinderItemViewHolder(Context context, View itemView, ItemActionListener listener, boolean swipeable) {
        this(context, itemView, listener, swipeable, false);
    }

    /**
     * The other two constructors funnel here with false defaults, and the superclass receives the
     * inverse of swipeable. Any findViewById result may be null when the layout lacks that view,
     * which is why each later use is null-checked.
     */
    public BinderItemViewHolder(Context context, View itemView, ItemActionListener listener, boolean swipeable, boolean flag) {
        super(itemView, !swipeable);
        this.context = context;
        this.swipeable = swipeable;
        this.flag = flag;
        this.listener = listener;
        nameAndTime = (NameAndTimeTextView) itemView.findViewById(R.id.tv_name_and_time);
        nameLayout = (ViewGroup) itemView.findViewById(R.id.layout_binder_name);
        binderNameView = (TextView) itemView.findViewById(R.id.tv_binder_name);
        if (binderNameView != null) {
            binderNameView.setOnClickListener(this);
        }
        externalIndicator = (ImageView) itemView.findViewById(R.id.external_indicator);
        // The current user is read once per holder, at construction, not on each bind.
        currentUser = ProfileInteractorImpl.getInstance().getBinderInfo();
    }

    @Override
    public void onBindItem(int position) {
        if (showMeta) {
            if (nameLayout != null) {
                nameLayout.setVisibility(View.VISIBLE);
            }
            if (binderNameView != null) {
                // The Binder2 built here carries only an id. If the item is not a TaskEntity and
                // no binderContext was set, no object id is assigned before the display name and
                // external flag are looked up.
                Binder2  binder = new Binder2();
                if (item != null && item instanceof TaskEntity) {
                    binder.setObjectId(((TaskEntity) item).getBinderId());
                } else if (binderContext != null){
                    binder.setObjectId(binderContext.getBinderId());
                }
                binderNameView.setText(BinderUtil2.getDisplayName(binder));
                if (externalIndicator != null) {
                    externalIndicator.setVisibility(ExternalIndicator.shouldShowExternal(binder) ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            if (nameLayout != null) {
                nameLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    /**
     * Returns 0 when no item is set or the binder has no last workflow, otherwise that workflow's
     * status. The item's own object id is used as the binder id.
     */
    protected int getLastWorkflowStatus() {
        int status = 0;
        if (item == null) {
            return status;
        }
        Binder2 binder = new Binder2();
        binder.setObjectId(item.getObjectId());
        WorkflowFolder completed = binder.getLastWorkflow();
        if (completed != null) {
            status = completed.getStatus();
        }
        return status;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setItem(T item) {
        this.item = item;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBinderContext(FeedItem binderContext) {
        this.binderContext = binderContext;
    }

    public void setShowMeta(boolean showMeta) {
        this.showMeta = showMeta;
    }

    /**
     * Same effect as setEnabled, since both write the one enabled flag.
     */
    public void setEnabledState(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onClick(View v) {
        // Only the binder-name view registers this holder as its click listener. Of the listener's
        // callbacks, only onNameClicked is invoked from this class.
        int id = v.getId();
        if (id == R.id.tv_binder_name) {
            if (listener != null) {
                listener.onNameClicked(v);
            }
        }
    }

    /**
     * The name falls back to UserNameUtil's default when the creator yields none. Nothing is drawn
     * if the layout has no name-and-time view.
     */
    protected void showNameAndTime(UserBase creator, long timestamp) {
        String name = UserNameUtil.getNameOrDefault(creator);
        if (nameAndTime != null) {
            nameAndTime.setNameAndTime(name, DateTimeUtils.formatDateOrTime(timestamp));
        }
    }

    public interface ItemActionListener {
        void onDismiss2();

        void onSelected();

        void onItemSelected(@NonNull SignatureRequest request);

        void onClosed();

        void onItemAction(EntityBase data);

        void onCompleteTodo(boolean state);

        void onNameClicked(View v);

        void onTransactionSelected(@NonNull BinderTransaction.Step step);
    }
}
