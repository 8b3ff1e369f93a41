/*
 * Meet entity built on Binder2. It reads its key, topic and member count from entity fields, and
 * holds attendee numbers and an enabled flag that callers set. The meet key is cached once a
 * non-empty value has been read. isUCMeet sends a tags request for this object and returns a flag
 * that its response callback may set.
 */
package app.binder.model;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Binder2;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import meeting.sdk.BinderSdk;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MeetDetails extends Binder2 {
    private int attendeeCount;
    private int attendeeLimit;
    private boolean enabled;
    /**
     * Caches a non-empty meet key; an empty read is retried on the next call.
     */
    private AtomicReference<String> meetKeyCache = new AtomicReference<>(null);


    public MeetDetails() {
    }

    public MeetDetails(String id) {
        super(id);
    }

    public String getMeetKey() {
        if (TextUtils.isEmpty(meetKeyCache.get())) {
            String meetKey = getString2("meet_key");
            meetKeyCache.set(meetKey);
        }
        return meetKeyCache.get();
    }


    /**
     * Sends a RETRIEVE_LIST request for the tags property under a fresh request id. The callback
     * sets the shared flag when it finds a tag named API_MXCallFlag whose value is "true", and the
     * method returns the flag's value at the moment sendRequest returns.
     */
    public boolean isUCMeet() {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(getObjectId());
        request.addParam("property", "tags");
        // AtomicBoolean lets the anonymous callback write a result that the enclosing method then
        // reads.
        final AtomicBoolean enabled = new AtomicBoolean(false);

        client.sendRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqID) {
                if (resp.isSuccess()) {
                    ResponseData responseData = resp.getData();
                    if (responseData != null) {
                        List<ResponseData> tags = responseData.getList("tags");
                        if (tags != null) {
                            for (ResponseData rd : tags) {
                                KeyValue tag = new KeyValue();
                                tag.setId(rd.getString("id"));
                                tag.setObjectId(getObjectId());
                                if ("API_MXCallFlag".equals(tag.getName()) && Boolean.TRUE.toString().equals(tag.getValue())) {
                                    enabled.set(true);
                                }
                            }
                        }
                    }
                }
            }
        });

        return enabled.get();
    }

    public String getTopic() {
        return getString2("topic");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAttendeeCount(int attendeeCount) {
        this.attendeeCount = attendeeCount;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAttendeeLimit(int limit) {
        attendeeLimit = limit;
    }

    public int getMemberCount() {
        return getInt("member_count");
    }
}
