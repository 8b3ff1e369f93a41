/*
 * Sends support requests and publishes their progress through a LiveData of SupportState that
 * starts at IDLE. Both public send paths end in doContactSupport. It sets SENDING, hands the
 * request to ProfileInteractorImpl.createBinderFull, and sets SUCCESS, or FAILED with the
 * callback's error code.
 */
package support;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.util.LogEmailSender;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

public class SupportViewModel extends AndroidViewModel {
    private MutableLiveData<SupportState> state = new MutableLiveData<>();

    public MutableLiveData<SupportState> getState() {
        return state;
    }

    public SupportViewModel(@NonNull Application application) {
        super(application);
        state.setValue(new SupportState());
    }

    public void doContactSupport(final String subject, final String message, final String name, final String email, final String attachmentPath, final String attachmentName) {
        Log.d("SupportViewModel", "contactSupport(), subject={}, message={}, name={}, email={}，attachmentPath={},attachmentName={}",
                subject, message, name, email, attachmentPath, attachmentName);
        state.setValue(new SupportState(SupportState.SendState.SENDING));
        // setValue must run on the main thread, so these callbacks are expected to arrive there.
        // Each result is a new SupportState object, and FAILED keeps the error code.
        ProfileInteractorImpl.getInstance().createBinderFull(subject, message, name, email, attachmentPath, attachmentName, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d("SupportViewModel", "contactSupport() onCompleted");
                state.setValue(new SupportState(SupportState.SendState.SUCCESS));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("SupportViewModel", "contactSupport() onError, errorCode={}, message={}", errorCode, errorMessage);
                state.setValue(new SupportState(SupportState.SendState.FAILED, errorCode));
            }
        });
    }

    public void contactSupportWithAttachment(final String subject, final String message, final String replyEmail, final String contactEmail, Context context) {
        // SENDING is set before the log file is prepared, so the UI locks during that preparation;
        // doContactSupport sets it again.
        state.setValue(new SupportState(SupportState.SendState.SENDING));
        LogEmailSender.prepareLogAttachment(context, (filePath, filename) -> sendWithAttachment(subject, message, replyEmail, contactEmail, filePath, filename));
    }

    /**
     * Falls back to the account's unique id when there is no email. The fragment treats any
     * non-empty result as a known contact and hides its email field.
     */
    public String getReplyEmail() {
        UserBase userBase = ProfileInteractorImpl.getInstance().getBinderInfo();
        String email = userBase.getEmail();
        if (TextUtils.isEmpty(email)) {
            email = userBase.getUniqueId();
        }
        return email;
    }

    public String getUserName(){
       return ProfileInteractorImpl.getInstance().getBinderInfo().getName();
    }

    private void sendWithAttachment(final String subject, final String message,
            final String replyEmail, final String contactEmail,
            String filePath, String filename) {
        // The third argument, which the fragment fills with the user's name, reaches
        // doContactSupport as name; the fourth is the contact email.
        doContactSupport(subject, message, replyEmail, contactEmail,filePath , filename);
    }

    public void contactSupportWithoutAttachment(final String subject, final String message, final String replyEmail, final String contactEmail) {
        // No log file: the attachment path and name are passed as empty strings.
        doContactSupport(subject, message, replyEmail, contactEmail, "", "");
    }

}
