/*
 * Shows the assignees of a step group in a RecyclerView, one row per step with avatar, name, a
 * display label and an outcome icon. The adapter keeps its own list, which setSteps replaces
 * wholesale before asking for a full rebind.
 */
package app.binder.process;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.model.BoardUser;
import app.deeplink.SessionUtils;
import app.util.UserNameUtil;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collection;

final class StepsAdapter extends RecyclerView.Adapter<StepsAdapter.StepViewHolder> {

    /**
     * Owned list; setSteps copies the caller's elements in rather than keeping the caller's
     * collection.
     */
    private final ArrayList<BinderTransaction.Step> steps = new ArrayList<>();

    @Override
    public void onBindViewHolder(@NonNull StepViewHolder holder, int position) {
        final BinderTransaction.Step step = steps.get(position);
        final BoardUser user = step.getAssignee();
        String userEmail = SessionUtils.getDisplayLabel(user);
        int status = step.getStatus();
        CoverHelper.showUserCover(holder.avatar, step.getAssignee(), false);
        holder.title.setText(UserNameUtil.getNameOrDefault(user));
        holder.subtitle.setText(userEmail);
        // Status 20 shows a checkmark and 30 a close mark. Any other status hides the icon with
        // INVISIBLE so the row keeps its layout. The reset matters because holders are recycled
        // from rows that may have shown an icon.
        if (20 == status) {
            holder.action.setImageResource(R.drawable.ic_checkmark);
            holder.action.setVisibility(View.VISIBLE);
        } else if (30 == status) {
            holder.action.setImageResource(R.drawable.ic_closemark);
            holder.action.setVisibility(View.VISIBLE);
        } else {
            holder.action.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    @Override
    public StepViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, since RecyclerView adds the row itself.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_transaction_group_steps_item, parent, false);
        return new StepViewHolder(v);
    }

    void setSteps(Collection<BinderTransaction.Step> steps) {
        this.steps.clear();
        this.steps.addAll(steps);
        // Redraws every row, since the whole list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }

    static class StepViewHolder extends RecyclerView.ViewHolder {
        final MXCoverView avatar;
        final TextView title;
        final TextView subtitle;
        final ImageView action;

        /**
         * Looks each child view up once so binding does not repeat findViewById.
         */
        StepViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.step_assignee_avatar);
            title = itemView.findViewById(R.id.step_assignee_title);
            subtitle = itemView.findViewById(R.id.step_assignee_subtitle);
            action = itemView.findViewById(R.id.step_assignee_action);
        }
    }
}
