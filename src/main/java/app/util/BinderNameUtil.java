package app.util;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * Display names of binders (see BinderUtil2).
 */
public class BinderNameUtil {

    public static String getBinderName(Binder2 binder) {
        return BinderUtil2.getDisplayName(binder);
    }

    public static String getBinderName(UserBinder binder) {
        return BinderUtil2.getBinderDisplayName(binder);
    }
}
