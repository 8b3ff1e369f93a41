/*
 * Abstract base for push services; it adds nothing to PushServiceBase.
 */
package com.belrazo.sdk.notification;

import app.notify.PushServiceBase;

public abstract class BasePushIntentService extends PushServiceBase {
}
