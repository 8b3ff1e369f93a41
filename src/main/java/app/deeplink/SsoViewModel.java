/*
 * Looks up a domain's SSO option and then its organization, caching both results in LiveData for
 * later synchronous reads. fetchSsoOption2 chains into fetchOrgId2 and reports the SSO option only
 * after the org lookup succeeds. An error at either step goes to the caller instead.
 * LiveData.setValue must run on the main thread, so the lookup callbacks have to be delivered
 * there.
 */
package app.deeplink;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.binder.model.Group2;
import app.board.SessionManager;
import app.callback.Callback;

import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class SsoViewModel extends AndroidViewModel {
    /**
     * Each field holds the last successful result and stays null until a fetch completes.
     */
    private final MutableLiveData<SsoOption> ssoOptionData = new MutableLiveData<>();
    private final MutableLiveData<String> orgIdData = new MutableLiveData<>();

    public SsoViewModel(@NonNull Application application) {
        super(application);
    }

    public void fetchOrgId2(String domain, Callback<String> callback) {
        Log.d("SSOViewModel", "fetchOrgId(), domain={}", domain);

        SessionManager.getInstance().getSessionInfo().getOrgByDomain(domain,
                new Callback<Group2>() {
                    @Override
                    public void onCompleted(Group2 result) {
                        Log.d("SSOViewModel", "fetchOrgId() onCompleted");

                        // The org id is cached before the caller is told.
                        orgIdData.setValue(result.getId2());

                        if (callback != null) {
                            callback.onCompleted(result.getId2());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e("SSOViewModel", "fetchOrgId() onError, errorCode={}, message={}", errorCode, errorMessage);

                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                    }
                });
    }

    public void fetchSsoOption2(String domain, Callback<SsoOption> callback) {
        Log.d("SSOViewModel", "fetchSsoOption(), domain={}", domain);

        InteractorFactory.getInstance().makeLoginInteractor().fetchSsoOption(domain, new Callback<SsoOption>() {
            @Override
            public void onCompleted(SsoOption result) {
                Log.d("SSOViewModel", "fetchSsoOption() onCompleted, {}", result);

                // The option is cached immediately, so it stays readable through getSsoOption even
                // if the following org lookup fails.
                ssoOptionData.setValue(result);
                // The caller's callback receives the SSO option, not the org id. The org id is
                // only cached for getOrgId.
                fetchOrgId2(domain, new Callback<String>() {
                    @Override
                    public void onCompleted(String orgId) {
                        if (callback != null) {
                            callback.onCompleted(result);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("SSOViewModel", "fetchSsoOption() onError, errorCode={}, message={}", errorCode, errorMessage);

                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Both getters read the cached values directly and start no fetch.
     */
    public String getOrgId() {
        return orgIdData.getValue();
    }

    public SsoOption getSsoOption() {
        return ssoOptionData.getValue();
    }


    /**
     * Only delegates to fetchSsoOption2.
     */
    public void fetchSsoOption(String domain, Callback<SsoOption> callback) {
        fetchSsoOption2(domain, callback);
    }
}
