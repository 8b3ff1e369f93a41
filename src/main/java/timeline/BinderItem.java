/*
 * Abstract wrapper around one UserBinder that caches its display name and takes its identity from
 * the binder alone. Equals and hashCode both use the wrapped binder, so items of any subclass
 * holding equal binders are equal.
 */
package timeline;

import androidx.annotation.NonNull;

import app.util.BinderUtil2;
import util.StringUtils;
import com.belrazo.binder.model.entity.UserBinder;

public abstract class BinderItem {
    protected final UserBinder binder;
    /**
     * Filled on first use by resolveName or getName. An empty result is looked up again on the
     * next call.
     */
    private String cachedName;

    /**
     * Runs the same lazy fill as getName without returning the name.
     */
    void resolveName() {
        if (StringUtils.isEmpty(cachedName)) {
            cachedName = BinderUtil2.getBinderDisplayName(binder);
        }
    }

    BinderItem(@NonNull UserBinder binder) {
        this.binder = binder;
    }

    abstract boolean isExpired();

    boolean isOwnedByMe() {
        return binder.isBoardType100();
    }

    public final UserBinder getBinder() {
        return binder;
    }

    public final UserBinder getUserBinder() {
        return binder;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        // The subclass and cachedName play no part in equality.
        if (o instanceof BinderItem) {
            final BinderItem that = (BinderItem) o;
            return binder.equals(that.binder);
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return binder.hashCode();
    }

    final String getName() {
        if (StringUtils.isEmpty(cachedName)) {
            cachedName = BinderUtil2.getBinderDisplayName(binder);
        }
        return cachedName;
    }

    final boolean isBoundTo(@NonNull UserBinder it) {
        return this.binder.equals(it);
    }
}
