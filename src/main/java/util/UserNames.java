package util;

import app.util.UserNameUtil;
import com.belrazo.binder.model.entity.UserBase;

/**
 * User name helpers of {@link UserNameUtil}, under the name most callers use.
 */
public class UserNames extends UserNameUtil {

    /** The user's full display name; "" for no user. */
    public static String getDisplayName(UserBase user) {
        return getFullDisplayName(user);
    }
}
