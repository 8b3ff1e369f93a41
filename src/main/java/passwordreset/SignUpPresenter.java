package passwordreset;

import com.belrazo.binder.ui.base.Presenter;

/**
 * Presenter for signing up. Users register either by email with a password and signup id, or with
 * full contact details and a signup code.
 */
public interface SignUpPresenter extends Presenter<SignUpView, Void> {
    /**
     * @return true if the registration is open, otherwise false
     */
    boolean isRegistrationOpen();

    /**
     * Show the sign up layout.
     *
     * @param email email address
     */
    void showSignUpMessage(String email);

    /**
     * Register with email
     *
     * @param email    email address
     * @param password the registered password
     * @param signupId the signup id
     */
    void registerByEmail(String email, String password, String signupId);

    /**
     * Register with the full details, including first name, last name, phone and email
     *
     * @param firstName  first name
     * @param lastName   last name
     * @param email      email address
     * @param phone      phone number
     * @param signupCode signup code
     */
    void registerWithDetails(String firstName, String lastName, String email, String phone, String signupCode);

    /**
     * Show registration error
     *
     * @param errorCode error code
     */
    void showRegistrationError(int errorCode);
}
