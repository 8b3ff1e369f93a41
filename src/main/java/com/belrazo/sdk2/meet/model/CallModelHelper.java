/*
 * Static bridges to Call's package-private members for code outside this package; a null call
 * yields a null log, false for the cache flag, or no change.
 */
package com.belrazo.sdk2.meet.model;

import com.belrazo.sdk.common.model.User;

import app.binder.model.UserCallLog;

public class CallModelHelper {

    public static UserCallLog getCallLog(Call call) {
        if (call == null) {
            return null;
        }
        return call.getCallLog();
    }

    public static boolean isCacheEnabled(Call call) {
        if (call != null) {
            return call.isPeerResolved();
        }
        return false;
    }

    public static void setPeer(Call call, User user) {
        if (call != null) {
            call.setPeer(user);
        }
    }
}
