package com.belrazo.sdk.meet.model;

import android.os.Parcelable;
import android.os.Parcel;
import android.os.Parcelable;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.impl.DataMapper;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.MeetDetail;
import com.belrazo.util.Log;
import app.binder.model.KeyValue;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import app.deeplink.MeetUtils;
import app.util.BinderUtil2;

/**
 * A meet (scheduled or running).
 */
public interface Meet extends Parcelable {

    boolean contentEquals(Meet meet);

    Map<String, String> getTags();

    String getAgenda();

    long getEndTime();

    User getHost();

    String getID();

    MeetDetail getMeetDetail();

    String getMeetRecordingName();

    String getMeetRecordingUrl();

    String getMeetUrl();

    List<User> getMembers();

    String getPassword();

    long getScheduleEndTime();

    long getScheduleStartTime();

    long getStartTime();

    String getTopic();

    boolean hasPassword();

    boolean isAccepted();

    boolean isInProgress();

    boolean isMissed();

    boolean isRecurrentMeet();

    boolean isUCMeet();
}
