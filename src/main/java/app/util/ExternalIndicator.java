package app.util;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;

/**
 * Whether the "external" tag shows next to a conversation or a message sender.
 */
public class ExternalIndicator {

    public static boolean shouldShowExternal(Binder2 binder) {
        return binder != null && binder.isExternal();
    }

    public static boolean shouldShowChatExternal(UserBase actor) {
        return actor != null && (actor.isExternal() || actor.isExternalMember());
    }
}
