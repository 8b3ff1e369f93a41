/*
 * Backs a RecyclerView list of signers in signing order. Each bound row looks up its signer in the
 * separately set contacts by user id; a match that is guest-like or deactivated gets status text
 * and disabled colors and is recorded in disabledUsers, which hasDisabledUsers reports. Adding,
 * replacing or removing signers clears that record and rebinds, so it reflects only rows bound
 * since. Avatar stroke colors cycle through a string array by position.
 */
package app.esign;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.binder.model.BoardUser;

import app.deeplink.SessionUtils;

import app.util.PhoneFormatter;
import app.util.UrlUtils;
import app.util.UserNameUtil;

import core.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SignerAdapter extends RecyclerView.Adapter<SignerAdapter.SignerViewHolder> {

    /**
     * Holds the row's views, looked up once from row_select_signer_item.
     */
    class SignerViewHolder extends RecyclerView.ViewHolder {
        private ImageView reorderHandle;
        private MXCoverView avatar;
        private TextView nameView;
        private TextView emailView;
        private TextView orderNumberView;


        public SignerViewHolder(View itemView) {
            super(itemView);

            reorderHandle = (ImageView) itemView.findViewById(R.id.reorder_handler);
            avatar = (MXCoverView) itemView.findViewById(R.id.user_avatar);
            nameView = (TextView) itemView.findViewById(R.id.user_name);
            emailView = (TextView) itemView.findViewById(R.id.user_email);
            orderNumberView = (TextView) itemView.findViewById(R.id.order_number);
        }

    }

    private List<UserBase> signers = new ArrayList<>();
    /**
     * Controls both the reorder handle and the order number; changing it does not rebind rows by
     * itself.
     */
    private boolean orderVisible = true;

    private List<BoardUser> contacts = new ArrayList<>();
    /**
     * Filled as rows bind, keyed by user id; a repeated id overwrites its entry, and rows not yet
     * bound are not counted.
     */
    private HashMap<String, Boolean> disabledUsers = new HashMap<>();

    /**
     * Entries are parsed with Color.parseColor when rows bind, so each must be in a form it
     * accepts.
     */
    private String[] signerColors;
    public SignerAdapter() {
        Resources res = AppContext.getContext().getResources();
        signerColors = res.getStringArray(R.array.signer_color);
    }
    /**
     * Linear search by user id; returns null when no contact matches or contacts is empty.
     */
    private BoardUser findContact(UserBase user) {
        for (BoardUser bu:contacts) {
            if (bu.getUserId().equals(user.getUserId())) {
                return bu;
            }
        }
        return null;
    }

    public void addSigner(UserBase user) {
        signers.add(user);
        disabledUsers.clear();
        notifyDataSetChanged();
    }

    public void setSigners(List<UserBase> users) {
        signers.clear();
        signers.addAll(users);
        disabledUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Moves by adjacent swaps so the items in between shift one place: moving 0 to 2 in [A,B,C]
     * gives [B,A,C], then [B,C,A]. Exceptions from bad indexes are caught and printed.
     */
    public void moveSigner(int fromPos, int toPos) {
        try {
            if (fromPos < toPos) {
                for (int i = fromPos; i < toPos; i++) {
                    Collections.swap(signers, i, i + 1);
                }
            } else {
                for (int i = fromPos; i > toPos; i--) {
                    Collections.swap(signers, i, i-1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        notifyItemMoved(fromPos, toPos);
    }

    @Override
    public void onBindViewHolder(@NonNull SignerViewHolder holder, int position) {
        UserBase user = signers.get(position);
        // A null entry binds nothing.
        if (user == null) {
            return;
        }

        BoardUser bu = findContact(user);

        holder.reorderHandle.setVisibility(orderVisible?View.VISIBLE:View.GONE);
        // Without a name, the email's local part is the title and the full email the subtitle; the
        // status subtitle is skipped, but the disabled coloring below still applies.
        if (TextUtils.isEmpty(user.getName())) {
            holder.nameView.setText(UrlUtils.getEmailLocalPart(user.getEmail()));
            holder.emailView.setText(user.getEmail());
        } else {
            String emailAddress = SessionUtils.getContactIdentifier(user);
            String phoneNumber = SessionUtils.getDisplayName(user);
            // Users without a user id are titled from the contact identifier's local part, else a
            // formatted display name, else the first name; users with an id use the
            // name-or-default.
            if (TextUtils.isEmpty(user.getUserId())) {
                if (!TextUtils.isEmpty(emailAddress)) {
                    holder.nameView.setText(UrlUtils.getEmailLocalPart(emailAddress));
                } else if (!TextUtils.isEmpty(phoneNumber)) {
                    holder.nameView.setText(PhoneFormatter.formatPhoneNumber(phoneNumber));
                } else {
                    holder.nameView.setText(user.getFirstName());
                }
            } else {
                holder.nameView.setText(UserNameUtil.getNameOrDefault(user));
            }
            // Guest-like takes precedence over deactivated for the status text.
            if (bu != null && (bu.isGuestLike() || bu.isDeactivated())) {
                holder.emailView.setText(bu.isGuestLike()?R.string.User_Deleted:R.string.User_Deactivated);
            } else {
                holder.emailView.setText(SessionUtils.getDisplayLabel(bu!=null?bu:user));
            }
        }

        if (bu != null && (bu.isGuestLike() || bu.isDeactivated())) {
            disabledUsers.put(bu.getUserId(), true);
            holder.nameView.setTextColor(MaterialColors.getColor(holder.nameView, R.attr.colorOnDisabled));
            holder.emailView.setTextColor(MaterialColors.getColor(holder.nameView, R.attr.colorOnDisabled));
        } else {
            holder.nameView.setTextColor(MaterialColors.getColor(holder.nameView, R.attr.colorOnSurface));
            holder.emailView.setTextColor(MaterialColors.getColor(holder.nameView, R.attr.colorOnSurfaceVariant));
        }
        holder.orderNumberView.setVisibility(orderVisible?View.VISIBLE:View.GONE);
        // Order numbers are 1-based: position 0 shows "1".
        holder.orderNumberView.setText(String.valueOf(position+1));
        // Cycles colors by position: with 5 entries, position 7 uses entry 2.
        int strokeColor = Color.parseColor(signerColors[position%signerColors.length]);
        holder.avatar.setTag(user.getUserId());
        // The avatar background must be a GradientDrawable; only its stroke width and color are
        // changed.
        GradientDrawable gdrawable = (GradientDrawable) holder.avatar.getBackground();
        gdrawable.setStroke(AppContext.getDimensionPixelSize(R.dimen.dimen_3), strokeColor);
        // Uses the matching contact when there is one, else the signer itself.
        CoverHelper.showUserCover(holder.avatar, bu!=null?bu:user, false);
    }

    @NonNull
    @Override
    public SignerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.row_select_signer_item, parent, false);

        return new SignerViewHolder(view);
    }

    public void removeSigner(int position) {
        if (position< 0 || position >=signers.size()) {
            return;
        }
        signers.remove(position);
        disabledUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Only replaces the lookup data; rows pick it up on their next bind.
     */
    public void setContacts(List<BoardUser> contacts) {
        this.contacts.clear();
        this.contacts.addAll(contacts);
    }

    @Override
    public int getItemCount() {
        return signers.size();
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<UserBase> getSigners() {
        return signers;
    }

    public boolean hasDisabledUsers() {
        return !disabledUsers.isEmpty();
    }

    public void setOrderVisible(boolean visible) {
        orderVisible = visible;
    }
}
