package com.belrazo.sdk.chat.model;

import java.util.Map;

/**
 * An audit log event of the linked user, for the app's audit listener.
 */
public class AuditEvent {
    private final String orgId;
    private final String uniqueId;
    private final String name;
    private final long timestamp;
    private final int code;
    private final Map<String, String> params;

    public AuditEvent(String orgId, String uniqueId, String name, long timestamp, int code, Map<String, String> params) {
        this.orgId = orgId;
        this.uniqueId = uniqueId;
        this.name = name;
        this.timestamp = timestamp;
        this.code = code;
        this.params = params;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCode() {
        return code;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
