/*
 * Binds a list of accounts to RecyclerView rows. Each row shows the account name, the formatted
 * login, and an organization label that a downloaded logo replaces when one loads. In normal mode
 * a row also shows a badge or a selected mark; in edit mode it shows an options button instead.
 * The adapter keeps its own list, filled by setAccounts. Callers that change the list or the
 * selection must call notifyDataSetChanged themselves; setEditMode is the only method here that
 * notifies. A row tap reaches onAccountSelected, and the options button opens a LogoutMenuListener
 * popup whose item reaches onLogoutRequested.
 */
package com.belrazo.mepsdk.account;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.model.AccountEntity;

import app.util.PhoneFormatter;

import core.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * account adapter to handle recycler view of account list
 */

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {
    /**
     * Created once in the constructor and never reassigned; setAccounts and removeAccount change
     * its contents, so the adapter never shares the caller's list object.
     */
    private List<AccountEntity> accounts;
    private Context context;
    /**
     * Chooses which of the two control sets onBindViewHolder shows; it starts false, so a new
     * adapter draws rows in normal mode.
     */
    private boolean editMode = false;
    /**
     * Matched with equals during binding. Once it holds an account, setSelectedAccount cannot set
     * it back to null.
     */
    private AccountEntity selectedAccount = null;
    /**
     * Package-private so that LogoutMenuItemClickListener can reach it through adapter.listener.
     * It may be null, and every call site checks for that first.
     */
    AccountActionListener listener;

    public AccountAdapter(Context context, List<AccountEntity> accounts, AccountActionListener listener) {
        this.context = context;
        // A null list becomes an empty adapter, because setAccounts skips addAll when its argument
        // is null.
        this.accounts = new ArrayList<>();
        setAccounts(accounts);
        this.listener = listener;
    }

    /**
     * background shape used for organization name
     *
     * @param account the selected account
     * @return GradientDrawable to set background of org name view
     */
    private Drawable createOrgBackground(AccountEntity account) {
        // Picks the label color from account integers used as ARGB values. Dark theme uses
        // getMemberCount and falls back to getMaxMembers when that is 0; light theme uses
        // getMaxMembers. If the result is still 0, the theme primary color is used, so dark theme
        // with both values 0 ends on mxColorPrimary.
        boolean isDarkTheme = UiUtils.isDarkMode(AppContext.getContext());
        int color;

        if (isDarkTheme) {
            color = account.getMemberCount();
        } else {
            color = account.getMaxMembers();
        }

        if(isDarkTheme && color == 0) {
            color = account.getMaxMembers();
        }

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);

        drawable.setColor(0 == color ? AppContext.getColor(R.color.mxColorPrimary) : color);
        // A 6 dp radius converted to pixels for this context's screen density.
        drawable.setCornerRadius(DimenUtil.dpToPx(context, 6.f));

        return drawable;
    }

    @NonNull
    @Override
    public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.mx_account_item_layout, parent, false);
        final AccountViewHolder holder = new AccountViewHolder(view);
        // Holders marked this way are dropped, not reused, when they leave the screen, so a bind
        // never starts from another account's leftover logo or visibility state.
        holder.setIsRecyclable(false);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final AccountViewHolder holder, int position) {
        // Leaves the row unbound when the position is past the list's end, for example after
        // removeAccount runs but before the caller calls notify.
        if (accounts.size() <= position) {
            return;
        }

        final AccountEntity account = accounts.get(position);
        Log.d("AccountListAdapter", "account={}, domain={}", account, account.getDomain());
        String title = account.getAccountName();
        String phone = account.getLoginName();
        String subtitle = PhoneFormatter.format(phone);
        String orgLogoUrl = account.getWebUrl();

        holder.titleView.setText(title);
        holder.subtitleView.setText(subtitle);

        // Default state before any logo loads: the text label is visible and the logo view is
        // INVISIBLE, so it still keeps its layout space.
        holder.orgNameView.setVisibility(View.VISIBLE);
        holder.orgLogoView.setVisibility(View.INVISIBLE);

        String orgName = account.getOrgDisplayName();
        holder.orgNameView.setText(orgName);
        holder.orgNameView.setBackground(createOrgBackground(account));

        Log.d("AccountListAdapter", "org logo url:{}", orgLogoUrl);

        // Without a URL no request starts and the text label stays in place.
        if (!TextUtils.isEmpty(orgLogoUrl)) {
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.ALL);

            // The request is tied to the context's lifecycle. CustomTarget built with no size
            // loads the image at its original size.
            Glide.with(context)
                    .load(orgLogoUrl)
                    .apply(options)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                            // On success the logo takes the label's place: the label becomes GONE
                            // and the logo becomes VISIBLE.
                            holder.orgLogoView.setImageDrawable(drawable);

                            holder.orgNameView.setVisibility(View.GONE);
                            holder.orgLogoView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }

        // Edit mode hides the badge, the selected mark and the error icon, and shows only the
        // options button. No row click listener is set in this branch.
        if (editMode) {
            holder.badgeView.setVisibility(View.GONE);
            holder.selectedIconView.setVisibility(View.INVISIBLE);
            holder.errorIconView.setVisibility(View.GONE);
            holder.optionButton.setVisibility(View.VISIBLE);

            // mutate() keeps the tint and alpha below off other drawables that share this
            // resource's state.
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_more_vertical).mutate();
            int color = MaterialColors.getColor(holder.optionButton, R.attr.colorOnSurfaceVariant);
            // The multiply term zeroes every RGB channel and the add term then supplies the theme
            // color, so each pixel becomes colorOnSurfaceVariant while keeping its own alpha.
            LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
            drawable.setColorFilter(filter);
            drawable.setAlpha(153); // 0.6 -> 0.6*255
            holder.optionButton.setImageDrawable(drawable);
            // Captures the position at bind time; the notifyDataSetChanged calls that follow list
            // changes rebind rows, which refreshes that position.
            holder.optionButton.setOnClickListener(new LogoutMenuListener(this, account, position));
        } else {
            int badgeNumber = account.getBadgeNum();
            Log.v("AccountListAdapter", "badgeNumber: {}", badgeNumber);

            // The selected account shows a check mark instead of its badge; every other row shows
            // its badge count.
            if (account.equals(selectedAccount)) {
                Log.v("AccountListAdapter", "{} is active", account);
                holder.badgeView.setVisibility(View.GONE);
                holder.selectedIconView.setVisibility(View.VISIBLE);
            } else {
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.badgeView.setBadgeCount(badgeNumber);
                holder.selectedIconView.setVisibility(View.INVISIBLE);
            }

            holder.optionButton.setVisibility(View.GONE);
            // Row taps are wired only in normal mode. The listener is null-checked on each tap
            // because the adapter accepts a null one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAccountSelected(account, position);
                    }
                }
            });

            holder.itemView.setLongClickable(true);
            // The error icon appears only for accounts whose status is LOGGED_OUT.
            boolean tempBoolean = account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT;
            int errorIconVisibility = tempBoolean ? View.VISIBLE : View.GONE;
            holder.errorIconView.setVisibility(errorIconVisibility);
        }
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * Returns -1 for null or for an account not found; indexOf matches with equals.
     */
    public int getPosition(AccountEntity account) {
        return account != null ? accounts.indexOf(account) : -1;
    }

    /**
     * Rebinds all rows only when the mode actually changes, so repeated calls with the same value
     * do nothing.
     */
    public void setEditMode(boolean create) {
        if (editMode != create) {
            editMode = create;
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the contents without notifying; callers follow it with notifyDataSetChanged.
     */
    public void setAccounts(List<AccountEntity> accounts) {
        this.accounts.clear();
        if(accounts != null) {
            this.accounts.addAll(accounts);
        }
    }

    /**
     * Ignores null and an account equal to the current one. It does not notify, so the mark moves
     * only after a rebind.
     */
    public void setSelectedAccount(AccountEntity account) {
        if (account != null && !account.equals(selectedAccount)) {
            selectedAccount = account;
        }
    }

    public AccountEntity getSelectedAccount() {
        return selectedAccount;
    }

    /**
     * Returns null for a position at or past the list's end.
     */
    public AccountEntity getAccount(final int position) {
        if (accounts != null && accounts.size() > position) {
            return accounts.get(position);
        }
        return null;
    }

    /**
     * Gives -1 when nothing is selected or the selected account is no longer in the list.
     */
    public int getSelectedPosition() {
        return selectedAccount != null? accounts.indexOf(selectedAccount): -1;
    }

    /**
     * Removes the first element that equals the account and does not notify.
     */
    public void removeAccount(AccountEntity account) {
        accounts.remove(account);
    }

    /**
     * Callbacks from rows to the screen that hosts the adapter; the adapter's listener field may
     * hold null.
     */
    public interface AccountActionListener{

        /**
         * logout is requested for the account
         *
         * @param account the account to log out
         * @param position the position of adapter
         */
        void onLogoutRequested(AccountEntity account, int position);

        /**
         * the account is selected
         * @param account the selected account
         * @param position the position of adapter when account is selected
         */
        void onAccountSelected(AccountEntity account, int position);
    }

    /**
     * Looks up each child view once per inflated row, so binding does not search the view tree
     * again.
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ImageView orgLogoView;
        private TextView orgNameView;
        private ImageView selectedIconView;
        private ImageButton optionButton;
        private ExtBadgeView badgeView;
        private ImageView errorIconView;

        public AccountViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_account_item_title);
            subtitleView = itemView.findViewById(R.id.tv_account_item_subtitle);
            orgLogoView = itemView.findViewById(R.id.iv_account_item_org);
            orgNameView = itemView.findViewById(R.id.tv_account_item_org);
            selectedIconView = itemView.findViewById(R.id.iv_account_item_selected_icon);
            optionButton = itemView.findViewById(R.id.btn_account_item_option);
            badgeView = itemView.findViewById(R.id.tv_account_item_badge);
            errorIconView = itemView.findViewById(R.id.iv_account_item_error_icon);
        }
    }
}
