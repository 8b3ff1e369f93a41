package com.belrazo.sdk.meet.model;

import androidx.annotation.NonNull;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;
import app.callback.BinderApi;
import app.callback.BinderApi2;
import app.callback.Callback;

/**
 * Details of a meet.
 */
public interface MeetDetail {

    void cleanup();

    void updateMeetAgenda(String agenda, ApiCallback<Meet> callback);

    void updateMeetTopic(String topic, ApiCallback<Meet> callback);
}
