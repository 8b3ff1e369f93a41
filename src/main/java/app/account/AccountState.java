package app.account;

import resource.Resource;
import app.binder.model.AccountEntity;

/**
 * The result of adding an account: a Resource holding the AccountEntity. A failed add carries its
 * inputs back (domain, email or phone number, password, user id); a token add that completed carries
 * the login info (user id and token) for biometric enrollment. Fields stay null and hasLoginInfo
 * false unless a setter or the five-argument constructor fills them.
 */
public class AccountState extends Resource<AccountEntity> {
    private String domain;
    private String email;
    private String phoneNumber;
    private String accessToken;
    private String userId;
    private boolean loginInfo = false;
    private String infoTitle;
    private String infoMessage;

    public String getInfoMessage() {
        return infoMessage;
    }

    public String getInfoTitle() {
        return infoTitle;
    }

    public AccountState(Status status) {
        super(status);
    }

    /**
     * This is the only constructor that sets the login info; every other form leaves it false or
     * null.
     */
    public AccountState(AccountEntity entity, Status status, boolean loginInfo, String infoTitle, String infoMessage) {
        super(entity, status);
        this.loginInfo = loginInfo;
        this.infoTitle = infoTitle;
        this.infoMessage = infoMessage;
    }

    public AccountState(AccountEntity entity, Status status) {
        super(entity, status);
    }

    /**
     * Error forms pass the status, message id and optional detail straight through to Resource.
     */
    public AccountState(Status errorCode, int msgId) {
        super(errorCode, msgId);
    }

    public AccountState() {
    }

    public AccountState(Status errorCode, int msgId, String detailMsg) {
        super(errorCode, msgId, detailMsg);
    }

    public String getDomain() {
        return domain;
    }

    public String getEmail() {
        return email;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getUserId() {
        return userId;
    }

    public boolean hasLoginInfo() {
        return loginInfo;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
