/*
 * Login view that can also display a mock org id string.
 */
package app.unlock;

import com.belrazo.mepwl.login.LoginView;

public interface UnlockView extends LoginView {

    /**
     * show org2
     */
    void showMockOrgId(String org2);
}
