/*
 * Defines the contract for managing binders represented as AccountEntity: listing them, looking
 * one up by id or key, and creating, updating or archiving them or changing their membership.
 * Lookups return a value directly, while every mutating call reports its outcome through a
 * Callback.
 */
package app.callback;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;

import app.binder.model.AccountEntity;
import app.binder.model.MeetDetails;

import java.util.List;

public interface BinderManager {

    @NonNull List<AccountEntity> getBinders();

    void createBinder(@NonNull AccountEntity.AccountInfo binderInfo, final Callback<AccountEntity> callback);

    AccountEntity findBinderById(@NonNull final String binderId);

    AccountEntity findBinderByKey(@NonNull String binderKey);

    void updateBinder(@NonNull final AccountEntity newBinder, final Callback<Void> callback);

    void setBinderArchived(@NonNull AccountEntity binder, boolean archived, Callback<Void> callback);

    void setMemberRole(@NonNull final String binderId, @NonNull final MeetDetails member, final int role, final Callback<Void> completion);

    void addMember(@NonNull final String binderId, @NonNull final UserBinder user, final int role, final Callback<Void> completion);
}
