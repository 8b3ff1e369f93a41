/*
 * Wraps a single UserBinder reference, set once in the constructor and returned as is by
 * getBinder.
 */
package app.payload;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * 绑定持有类
 */
public class BinderHolder {
    private UserBinder binder;

    public BinderHolder(UserBinder binder) {
        this.binder = binder;
    }

    /**
     * 获取绑定对象
     */
    public UserBinder getBinder() {
        return this.binder;
    }
}
