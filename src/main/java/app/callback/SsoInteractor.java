/*
 * Declares SSO operations for a client: checking an email; reading, setting, enabling and removing
 * SSO options; creating SSO tokens and sessions; linking accounts; updating config; and managing
 * SSO group members, passwords, values and domains. Every method returns void and reports through
 * a Callback, which several mark @Nullable so the caller may pass none. Several methods also
 * accept a nullable client id.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.SsoOption;

import api.ResponseData;
import app.binder.model.GroupMember;

import java.util.List;

public interface SsoInteractor {

    /**
     * The result is raw ResponseData, left for the caller to read.
     */
    void checkSsoEmail(String email, Callback<ResponseData> callback);

    void setSsoOption(String clientId, String idpName, String idpUrl, @Nullable String pk, int type,
                      @Nullable Callback<Void> callback);

    void updateSsoType(String clientId, String email, String name,
                       String idpName, int type, Callback<Void> callback);

    void setSsoEnabled(String clientId, @NonNull String clientName,
                       boolean isEnabled, @NonNull String idpName, @NonNull String idpUrl, @Nullable Callback<Void> callback);

    void removeSsoOption(@Nullable String clientId, @NonNull String clientName, @NonNull String idpName, @Nullable Callback<Void> callback);

    /**
     * Takes no client id. getSsoOption is the variant that takes one, and that one may be null.
     */
    void getDefaultSsoOption(Callback<SsoOption> callback);

    void getSsoOption(@Nullable String clientId, Callback<SsoOption> callback);

    /**
     * Shares its leading parameters with createSsoSession. The user id is required, while the
     * domain and state may be null, and the result is a String.
     */
    void createSsoToken(String clientId, @NonNull String clientName, boolean isEnabled,
                        @NonNull String idpName, @NonNull String callbackUrl, @Nullable String domain,
                        @NonNull String userId, @Nullable String state,
                        @Nullable Callback<String> callback);

    /**
     * Like createSsoToken, but with a nullable session type added before the user id.
     */
    void createSsoSession(String clientId, @NonNull String clientName, boolean isEnabled,
                          @NonNull String idpName, @NonNull String callbackUrl, @Nullable String domain,
                          @Nullable String sessionType, @NonNull String userId,
                          @Nullable String state, @Nullable Callback<String> callback);

    void logoutSso(String clientId, Callback<Void> callback);

    /**
     * First and last name are required. Client id, session id, state, email, password, locale and
     * timezone may all be null.
     */
    void linkSsoAccount(@Nullable String clientId, @Nullable String sessionId, @Nullable String state,
                        @NonNull String firstName, @NonNull String lastName, @Nullable String email,
                        @Nullable String password, @Nullable String locale, @Nullable String timezone,
                        @Nullable Callback<String> callback);

    /**
     * The client name is required, while the client id, cert checksum and domain may be null.
     */
    void updateSsoConfig(@Nullable String clientId, @Nullable String certChecksum,
                         @NonNull String clientName, @Nullable String domain, String extField, boolean is_ext,
                         String downloadUrl, String securityType,
                         @Nullable Callback<Void> callback);

    /**
     * Takes the same parameters as createSsoGroupMember and also yields a GroupMember, and the
     * session id must not be null.
     */
    void addSsoMember(String clientId, String idpName, String email, @NonNull String sessionId,
                      @Nullable Callback<GroupMember> callback);

    void findSsoGroupMember(@Nullable String clientId, @NonNull String email, Callback<GroupMember> callback);

    void removeSsoMember(String clientId, String email, String sessionId, Callback<Void> callback);

    void resetSsoMember(String clientId, String email, String sessionId, Callback<Void> callback);

    void createSsoGroupMember(String clientId, String idpName, String email, @NonNull String sessionId,
                              @Nullable Callback<GroupMember> callback);

    void resetSsoPassword(String clientId, String idpName, String email, String password, Callback<Void> callback);

    void setSsoValue(String clientId, String idpName, String email, String sessionId, Callback<Void> callback);

    void listSsoDomains(String clientId, String idpName, String email, String domain, String sessionId, Callback<List<String>> callback);
}
