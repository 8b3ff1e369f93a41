/*
 * Lists signature requests in a RecyclerView. Each row gets a color ring chosen by position, the
 * actor's avatar and name, and a checkmark badge when the request has elements. Only one row is
 * selected at a time. A click or highlightSigner changes selectedPosition and rebinds every row,
 * and it is the rebind of the selected row that calls SignerSelectListener. notifySelect and
 * skipSelect are one-shot flags read and reset during that bind, so they shape only the next
 * callback.
 */
package app.esign;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import config.AppConfig;
import core.AppContext;
import app.svg.SvgElement;
import app.util.UserAvatarUtil;
import app.util.UserNameUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

public class SignerAdapter2 extends RecyclerView.Adapter<SignerAdapter2.SignerViewHolder> {

    private List<SignatureRequest> signers = new ArrayList<>();

    private SignerSelectListener selectListener;

    /**
     * Color strings from the signer_color array, reused in a cycle: with 5 colors, row 7 takes
     * index 7 % 5 = 2, the same as row 2.
     */
    private String[] signerColors;

    /**
     * Starts at 0, so the first bind of row 0 reports it to the listener if one is set and
     * skipSelect is false.
     */
    private int selectedPosition = 0;

    /**
     * Passed as the listener's scroll argument. highlightSigner clears it for one callback, and
     * the callback path sets it back to true.
     */
    private boolean notifySelect = true;

    /**
     * When set, the next bind of the selected row skips the listener. That bind clears the flag
     * whether or not a listener exists.
     */
    private boolean skipSelect = false;

    public SignerAdapter2() {
        signerColors = AppContext.getContext().getResources().getStringArray(R.array.signer_color);
    }

    @Override
    public SignerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.signee_list_item,
                parent, false);
        return new SignerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SignerViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // A null request or actor returns early, before any field is set, so the recycled holder
        // keeps what it showed last.
        SignatureRequest entity = signers.get(position);
        if (entity == null) {
            return;
        }
        UserBase user = entity.getActor();
        if (user == null) {
            return;
        }
        // The same color is used for the ring and the badge. Color.parseColor throws
        // IllegalArgumentException on an unparsable entry, and the cast needs the icon background
        // to be a GradientDrawable.
        int signeeColor = Color.parseColor(signerColors[position % signerColors.length]);
        ((GradientDrawable) holder.icon.getBackground()).setStroke(AppContext.getDimensionPixelSize(R.dimen.dimen_2), signeeColor);
        // Glide shows the default avatar while loading and when the model is null, then applies
        // rounded corners.
        RequestBuilder requestToUse = Glide.with(AppContext.getContext())
                .load(UserAvatarUtil.getSecondaryAvatarText(user));
        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) requestToUse.placeholder(AppContext.getDrawable(R.drawable.user_default_avatar2)))
                .fallback(AppContext.getDrawable(R.drawable.user_default_avatar2)))
                .transform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.dimen_4))))
                .into(holder.icon);
        holder.nameText.setText(UserNameUtil.getNameOrDefault(entity.getActor()));
        // The badge shows only when the count is at least 1. A count of 0 makes it GONE, so it
        // takes no space.
        holder.completedBadge.setVisibility(entity.getElementsCount() > 0 ? View.VISIBLE : View.GONE);
        holder.completedBadge.setImageDrawable(new CircleBitmapDrawable(signeeColor, R.drawable.checkmark_icon));

        if (position == selectedPosition) {
            holder.layout.setBackgroundResource(R.drawable.signee_selected_bg);
            // The callback fires from inside binding, so every rebind of the selected row reports
            // it again.
            if (selectListener != null && !skipSelect) {
                selectListener.onSignerSelected(entity, position, notifySelect);
                notifySelect = true;
            }
            skipSelect = false;
        } else {
            holder.layout.setBackgroundResource(R.drawable.signee_normal_bg);
        }

        // The click stores the position captured at bind time and rebinds all rows.
        // onBindViewHolder then moves the selected background and fires the listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                notifyItemRangeChanged(0, getItemCount());
            }
        });
    }

    @Override
    public int getItemCount() {
        return signers.size();
    }

    /**
     * Nothing is notified here, so rows reflect the new list only after a later notify or rebind.
     */
    public void setSigners(List<SignatureRequest> signers) {
        this.signers = signers;
    }

    public void setSelectListener(SignerSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    class SignerViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout layout;

        private ImageView icon;

        private ImageView completedBadge;

        private TextView nameText;

        public SignerViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.signee_layout);
            icon = itemView.findViewById(R.id.signee_icon);
            completedBadge = itemView.findViewById(R.id.signee_completed_badge);
            nameText = itemView.findViewById(R.id.signee_name);
        }
    }

    /**
     * Returns null for any index outside 0 to size-1, such as -1 or size.
     */
    public SignatureRequest getSignerAt(int position) {
        if (position < 0 || position >= signers.size()) {
            return null;
        }
        return signers.get(position);
    }

    /**
     * Finds the request equal to the entity that AppConfig returns for the element's unique id.
     * Nothing changes if there is no match or the match is already selected. Otherwise the match
     * is selected with scroll=false for its callback.
     */
    public void highlightSigner(SvgElement element) {
        EntityBase signer = AppConfig.getInstance().findEntityById(element.getUniqueId());
        if (signer == null) {
            return;
        }
        for (int i = 0; i < signers.size(); i ++) {
            if (signer.equals(signers.get(i)) && i != selectedPosition) {
                selectedPosition = i;
                notifySelect = false;
                notifyItemRangeChanged(0, signers.size());
                break;
            }
        }
    }

    /**
     * Rebinds every row while the selected row's bind skips the listener once.
     */
    public void suppressCallback() {
        skipSelect = true;
        notifyItemRangeChanged(0, signers.size());
    }

    public interface SignerSelectListener {

        void onSignerSelected(SignatureRequest request, int position, boolean scroll);
    }
}
