package app.util;

import com.belrazo.sdk.chat.controller.ChatConfig;

/**
 * Time windows for editing and deleting chat items (see BinderUtil2).
 */
public class ExpiryTimeUtil {

    public static long getEffectiveModifyExpireTime(ChatConfig config) {
        return BinderUtil2.getEffectiveModifyExpireTime(config);
    }

    public static long getEffectiveDeleteExpireTime(ChatConfig config) {
        return BinderUtil2.getEffectiveDeleteExpireTime(config);
    }
}
