/*
 * Runnable that applies a verified change: it calls the fragment's presenter with the callback's
 * contact and this code. It uses updatePhone for a phone callback and updateEmail otherwise, and
 * skips the call when the presenter is null.
 */
package profile.contact;

class PostVerificationRunnable implements Runnable {

    final VerificationCallback callback;
    final String verificationCode;

    PostVerificationRunnable(VerificationCallback callback, String verificationCode) {
        this.callback = callback;
        this.verificationCode = verificationCode;
    }

    @Override
    public void run() {
        if (callback.isPhone) {
            if (callback.fragment.getContactPresenter() != null) {
                callback.fragment.getContactPresenter().updatePhone(callback.contact, verificationCode);
            }
        } else {
            if (callback.fragment.getContactPresenter() != null) {
                callback.fragment.getContactPresenter().updateEmail(callback.contact, verificationCode);
            }
        }
    }
}
