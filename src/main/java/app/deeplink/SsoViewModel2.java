/*
 * Holds the SSO option in LiveData and fetches it through the login interactor. A successful fetch
 * stores the option in the LiveData, persists it as JSON in shared preferences with a validity
 * flag, and then reports to the caller. loadCachedSsoOption reads that JSON back without touching
 * the LiveData or the network. A failed fetch changes no state and only forwards the error.
 */
package app.deeplink;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.util.SharedPrefsUtils;

public class SsoViewModel2 extends AndroidViewModel {
    private MutableLiveData<SsoOption> ssoOption = new MutableLiveData<>();
    /**
     * Set only by a successful fetch, and never reset to false afterward.
     */
    private boolean fetched = false;

    public SsoViewModel2(@NonNull Application application) {
        super(application);
    }

    /**
     * A null JSON string keeps whatever JSON was cached before, but the validity flag is still
     * written.
     */
    private void saveSsoState(String moxoIdps, boolean valid) {
        if (moxoIdps != null) {
            SharedPrefsUtils.put(getApplication().getApplicationContext(), "moxo_idps", moxoIdps);
        }
        SharedPrefsUtils.put(getApplication().getApplicationContext(), "idps_valid", valid);
    }

    public void fetchSsoOption(final Callback<SsoOption> callback) {
        Log.d("M1SSOViewModel", "fetchSsoOption()");
        InteractorFactory.getInstance().makeLoginInteractor().fetchSsoOption(new Callback<SsoOption>() {
            @Override
            public void onCompleted(SsoOption option) {
                Log.d("M1SSOViewModel", "fetchSsoOption() onCompleted, {}", option);
                // State is updated and persisted before the caller's callback runs, so the caller
                // sees the new value through getSsoOption.
                fetched = true;
                setSsoOption(option);
                final String moxoIdps = SsoHelper.toJsonString(option);
                saveSsoState(moxoIdps, true);
                if (callback != null) {
                    callback.onCompleted(option);
                }
            }

            @Override
            public void onError(int errCode, String msg) {
                Log.i("M1SSOViewModel", "fetchSsoOption() onError, errorCode={}, message={}", errCode, msg);
                if (callback != null) {
                    callback.onError(errCode, msg);
                }
            }
        });
    }

    /**
     * Never returns null: when the LiveData is empty, an empty SsoOption is stored first, which
     * also notifies any observers.
     */
    public SsoOption getSsoOption() {
        SsoOption mSsoOption = ssoOption.getValue();
        if (mSsoOption == null) {
            setSsoOption(new SsoOption());
        }
        return ssoOption.getValue();
    }

    public SsoOption loadCachedSsoOption() {
        Context context = getApplication().getApplicationContext();
        // Missing keys fall back to false and the empty string.
        boolean idpsValid = (Boolean) SharedPrefsUtils.get(context, "idps_valid", Boolean.FALSE);
        String moxoIdps = (String) SharedPrefsUtils.get(context, "moxo_idps", "");
        SsoOption option = SsoHelper.fromJsonString(moxoIdps);
        // The parsed option is returned only when the flag is true; otherwise a fresh empty
        // SsoOption is returned.
        if (!idpsValid) {
            return new SsoOption();
        }
        return option;
    }

    public MutableLiveData<SsoOption> getSsoOptionLiveData() {
        return ssoOption;
    }

    public boolean isFetched() {
        return fetched;
    }

    public void setSsoOption(SsoOption option) {
        this.ssoOption.setValue(option);
    }

    /**
     * Delegates to fetchSsoOption with the same callback.
     */
    public void fetchSsoOption3(final Callback<SsoOption> callback) {
        fetchSsoOption(callback);
    }
}
