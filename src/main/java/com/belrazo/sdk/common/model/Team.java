package com.belrazo.sdk.common.model;

import android.os.Parcelable;
import android.os.Parcel;
import android.os.Parcelable;
import com.belrazo.sdk.common.model.User;
import app.binder.model.OrgInfo;
import app.binder.model.TeamGroup;
import java.util.ArrayList;
import java.util.List;

/**
 * A team of the organisation.
 */
public interface Team extends Parcelable {

    List<User> getMembers();

    User getOwner();

    String getTeamId();

    String getTeamName();
}
