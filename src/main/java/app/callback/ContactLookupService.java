/*
 * Returns a session id directly and checks availability and fetches profiles asynchronously
 * through callbacks.
 */
package app.callback;

import config.AppConfig;

public interface ContactLookupService {
    String getSessionId();

    void checkAvailable(String userId, Callback<Boolean> callback);

    void fetchProfile(String accountName, Callback<AppConfig> callback);
}
