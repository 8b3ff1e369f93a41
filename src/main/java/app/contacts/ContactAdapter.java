/*
 * Keeps an ordered list of picked contacts and shows each one as a removable row in a
 * RecyclerView. Contacts are added or removed through the adapter's public methods, and each
 * change refreshes every row. Each row holder picks what to show from the kind of contact it is
 * bound to: a user, a Google contact, a local contact or a team. Tapping a row's remove button
 * first tells the optional listener, then drops the contact from the adapter and clears its
 * selected flag. getTotalCount adds up the member counts of all entries.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.binder.model.TeamGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.deeplink.SessionUtils;
import app.util.PhoneFormatter;
import contacts.invite.ContactSelectCallbacks;
import galdaza.MeetFeatureConfig;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
    /**
     * The list order is the display order, so an adapter position indexes this list directly.
     */
    private List<ContactInfo> contacts = new ArrayList<>();
    private Context context;
    private ContactSelectCallbacks listener;

    public ContactAdapter(Context context) {
        this.context = context;
    }

    /**
     * Appends at the end without checking for duplicates, so adding the same contact twice shows
     * two rows; notifyDataSetChanged rebinds every visible row.
     */
    public void addContact(ContactInfo contactInfo) {
        contacts.add(contactInfo);
        this.notifyDataSetChanged();
    }

    /**
     * Sums getMemberCount over every entry, so a team adds its whole member count. For example,
     * entries reporting 1 and 5 give 6, and an empty list gives 0.
     */
    public int getTotalCount() {
        int count = 0;
        for (ContactInfo contactInfo : contacts) {
            count += contactInfo.getMemberCount();
        }
        return count;
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.added_member_item, parent, false);
        return new ContactViewHolder(view);
    }

    /**
     * List.remove matches with equals, so an equal instance is removed first; only if nothing
     * matched does the loop below run.
     */
    public void removeContact(ContactInfo contactInfo) {
        boolean removed = contacts.remove(contactInfo);
        if (!removed) {
            // Not the same instance: fall back to matching by item or id
            Iterator<ContactInfo> it = contacts.iterator();
            while (it.hasNext()) {
                ContactInfo ci = it.next();
                // An entry matches when it holds the very same item object, or when the given
                // contact has a non-null getTeamId2 equal to the entry's; the break removes only
                // the first match.
                if ((ci.getItem() == contactInfo.getItem()) ||
                    (contactInfo.getTeamId2() != null && TextUtils.equals(contactInfo.getTeamId2(), ci.getTeamId2()))) {
                    it.remove();
                    break;
                }
            }
        }
        // The refresh runs even when no entry was removed.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        holder.bind(contacts.get(position));
    }

    public void setListener(ContactSelectCallbacks listener) {
        this.listener = listener;
    }

    /**
     * This is an inner, non-static class so it can reach the adapter's context, listener and
     * removeContact.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private MXCoverView avatar;
        private TextView nameView;
        private TextView subtitleView;
        private ImageView removeButton;
        /**
         * Set by bind so onClick knows which contact this recycled row currently shows.
         */
        private ContactInfo contact;

        public ContactViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_avatar);
            nameView = itemView.findViewById(R.id.tv_name);
            subtitleView = itemView.findViewById(R.id.tv_subtitle);
            removeButton = itemView.findViewById(R.id.btn_remove);
            // The holder listens only on the remove button, not on the whole row.
            removeButton.setOnClickListener(this);
        }

        public void bind(ContactInfo contact) {
            this.contact = contact;
            UserBase user = contact.getUserObject();
            // Holders are reused, so the subtitle and badge are reset first; otherwise a badge or
            // subtitle left by an earlier contact would show on this row.
            subtitleView.setVisibility(View.GONE);
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (user != null) {
                nameView.setText(contact.getDisplayName());
                // A pending member gets a leading badge drawable beside the name.
                if(SessionUtils.isPendingMember(user)){
                    nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_external_badge, 0, 0, 0);
                }else{
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                // Presence is shown only when the user is available and the feature config allows
                // presence.
                CoverHelper.showUserCover(avatar, user, user.isAvailable() && MeetFeatureConfig.isPresenceAllowed());
                subtitleView.setText(SessionUtils.getDisplayLabel(user));
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                // Without a user object, the row's look is chosen by the runtime type of the
                // wrapped item.
                Object object = contact.getItem();
                if (object instanceof GoogleContact) {
                    nameView.setText(contact.getEmail());
                    CoverHelper.showAvatarUri(avatar, null);
                } else if (object instanceof LocalContact) {
                    nameView.setText(PhoneFormatter.formatContactPhone(contact));
                    CoverHelper.showAvatarUri(avatar, null);
                } else if (object instanceof TeamGroup) {
                    TeamGroup team = (TeamGroup) object;
                    nameView.setText(team.getName());
                    CoverHelper.showTeamInfo(avatar, team);
                    // getQuantityString picks the plural form by the count, and the count also
                    // fills the format argument; for example, 1 selects the singular form and 5
                    // the plural form.
                    subtitleView.setText(context.getResources().getQuantityString(R.plurals.x_Members, team.getMemberCount(), team.getMemberCount()));
                    subtitleView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The listener is told before the adapter removes the contact, and the selected flag
            // is cleared last.
            if(listener != null){
                listener.removeContact(contact);
            }
            removeContact(contact);
            contact.setSelected(false);
        }
    }
}
