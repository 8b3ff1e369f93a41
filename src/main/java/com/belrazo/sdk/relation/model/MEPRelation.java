package com.belrazo.sdk.relation.model;

import android.os.Parcelable;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.sdk.common.model.RelationUser;
import com.belrazo.sdk.common.model.User;
import java.util.Objects;

/**
 * A relation: the user and the chat with them.
 */
public interface MEPRelation extends Parcelable {

    MEPChat getChat();

    RelationUser getUser();

    boolean contentEquals(MEPRelation relation);
}
