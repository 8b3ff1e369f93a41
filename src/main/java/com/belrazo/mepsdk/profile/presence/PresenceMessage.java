/*
 * Immutable value type for one presence message (status code, title, content, optional preset type
 * and index), built from preset slots, default slots, server templates or a Bundle, and written
 * back to a Bundle with the keys fromBundle reads. The index separates the kinds: presets and
 * defaults carry a non-negative index and report isCustom, while fromServer gives -1. Only
 * messages with index -1 can match a server template.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.mepsdk.R;

import app.board.PresenceManager;

import core.AppContext;

public final class PresenceMessage {
    final int status;
    final String title;
    final String content;
    final String type; // preset type, like away
    final int index;

    private static PresenceMessage[] presets;

    private PresenceMessage(int status, String title, String content, String type, int index) {
        this.status = status;
        this.title = title == null ? "" : title;
        this.content = content == null ? "" : content;
        this.type = type;
        // Any negative index collapses to -1, so isCustom sees exactly two cases.
        this.index = index < 0 ? -1 : index;
    }

    static PresenceMessage fromBundle(Bundle bundle) {
        // Status and title keys are both required; without either, the Bundle is treated as
        // holding no message and null is returned.
        if (bundle == null || !bundle.containsKey("status") || !bundle.containsKey("title")) {
            return null;
        }
        // A missing content key gives an empty string, a missing type gives null, and a missing
        // index gives -1.
        return new PresenceMessage(bundle.getInt("status", 300),
                bundle.getString("title", ""),
                bundle.getString("content", ""),
                bundle.getString("type"),
                bundle.getInt("index", -1));
    }

    static PresenceMessage createDefault(int presenceStatus) {
        String title, content;
        if (presenceStatus == 1) {
            title = AppContext.getString(R.string.Default);
            content = AppContext.getString(R.string.Im_currently_out_of_office);
        } else {
            // add a none
            title = AppContext.getString(R.string.None);
            content = AppContext.getString(R.string.No_message_will_be_displayed);
        }
        // Status is always 400 here and the slot number becomes the index, so a default for slot 1
        // has index 1 and counts as custom.
        return new PresenceMessage(400, title, content, null, presenceStatus);
    }

    static PresenceMessage createPreset(int index) {
        String title, type;
        int status;
        switch (index) {
            case 0:
                // preset Available
                title = AppContext.getString(R.string.Presence_Available);
                status = 100;
                type = null;
                break;
            case 1:
                // preset Busy
                title = AppContext.getString(R.string.Presence_Busy);
                status = 200;
                type = null;
                break;
            case 2:
                // preset Away
                title = AppContext.getString(R.string.Away);
                // Busy and Away share status 200; only the type "away" tells them apart.
                status = 200;
                type = "away";
                break;
            default:
                // preset offline
                title = AppContext.getString(R.string.Presence_Invisible);
                status = 300;
                type = null;
                break;
        }
        return new PresenceMessage(status, title, "", type, index);
    }

    /**
     * get presets of Available, Busy, Away, Offline
     * @return presets
     */
    public static PresenceMessage[] getPresets() {
        // Built lazily on the first call and cached in the static field, so every caller receives
        // the same array instance.
        if (presets == null) {
            presets = new PresenceMessage[4];
            for (int i = 0; i < presets.length; ++i) {
                presets[i] = createPreset(i);
            }
        }
        return presets;
    }

    boolean matches(PresenceManager.PresenceTemplate presence) {
        // Messages with a non-negative index never match; only those with index -1 are compared
        // field by field.
        if (isCustom()) return false;
        if (status != presence.status) return false;
        if (!title.equals(presence.title)) return false;
        if (!content.equals(presence.description)) return false;
        return true;
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("title", title);
        bundle.putString("content", content);
        // An empty or null type is left out, so fromBundle reads it back as null.
        if (!TextUtils.isEmpty(type)) {
            bundle.putString("type", type);
        }
        bundle.putInt("index", index);
        return bundle;
    }

    static PresenceMessage fromServer(PresenceManager.PresenceTemplate template) {
        return new PresenceMessage(template.status, template.title, template.description, null, -1);
    }

    public static String getDefaultTitle(int index) {
        // Slot 1 yields the same out-of-office text that createDefault uses as content; every
        // other slot yields an empty string.
        return index == 1 ?
                AppContext.getString(R.string.Im_currently_out_of_office) : "";
    }

    boolean isCustom() {
        return index >= 0;
    }

    @Override
    public String toString() {
        return "PresenceMessage{" +
                "mStatus=" + status +
                ", mTitle='" + title + '\'' +
                ", mContent='" + content + '\'' +
                ", type='" + type + '\'' +
                ", mIndex=" + index +
                '}';
    }
}
