package com.belrazo.binder.model.entity;

import app.binder.model.RosterParticipant;

import api.ApiRequest;
import api.ApiResponse;

import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.RosterEntry;

import meeting.sdk.BinderSdk;

import util.StringUtils;

import java.util.UUID;

/**
 * Note in a binder. The kind given at construction decides which roster getRoster asks for.
 */
public class NoteEntity extends EntityBase implements RosterEntry {
    private BinderPage firstPage;
    private MeetingParticipant roster;

    /**
     * 1 selects the comment roster, any other value the file roster. Nothing in this class changes
     * it after construction.
     */
    private int kind;

    /*
     * @param kind
     *            1 reads the roster of a comment, any other value the roster of a file.
     */
    public NoteEntity(BinderSdk client, String id, String objectId, int kind) {
        super(client, id ,objectId);
        this.kind = kind;
    }

    /**
     * @return First page of the note, or null if there is none
     */
    public BinderPage getFirstPage() {

        String id = getString2("first_page");
        // An empty "first_page" clears the cached page, so null is returned.
        if(!StringUtils.isEmpty(id)) {
            // The cached page is rebuilt only when the id changes, so callers get the same
            // BinderPage object while "first_page" stays the same.
            if(firstPage == null || !StringUtils.equals(id, firstPage.getId())) {
                firstPage = new BinderPage();
                firstPage.setId(id);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }

        return firstPage;
    }

    /**
     * @return Text of the note.
     */
    public String getText() {
        // Without a client the text is an empty string and no property is read.
        if (client == null) return "";

        return getString2("text");
    }

    /**
     * @return The roster of the note's comment or file, as last set by the roster request
     */
    @Override
    public MeetingParticipant getRoster() {
        if(kind == 1) {
            ApiRequest req = new ApiRequest("GET_COMMENT_ROSTER");
            req.setId(UUID.randomUUID().toString());
            req.setObjectId(objectId);
            // The note's own id is sent as the comment id.
            req.addParameter("comment_id", id);

            client.sendRequest(req, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String error) {
                    if (response.isSuccess()) {
                        String rosterId = response.getData().getString("roster_id");
                        // The roster object is kept when the returned roster id matches. The cast
                        // holds because this class only ever assigns RosterParticipant.
                        if(roster == null || !StringUtils.equals(((RosterParticipant) roster).getId(), rosterId)) {
                            roster = new RosterParticipant(client, objectId, rosterId);
                        }
                    } else {
                        // A failed request clears the roster.
                        roster = null;
                    }
                }
            });
            return roster;
        } else {
            // This branch differs from the comment branch only in the request name and the id
            // parameter key.
            ApiRequest req = new ApiRequest("GET_FILE_ROSTER");
            req.setId(UUID.randomUUID().toString());
            req.setObjectId(objectId);
            req.addParameter("file_id", id);

            client.sendRequest(req, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String error) {
                    if (response.isSuccess()) {
                        String rosterId = response.getData().getString("roster_id");
                        if(roster == null || !StringUtils.equals(((RosterParticipant) roster).getId(), rosterId)) {
                            roster = new RosterParticipant(client, objectId, rosterId);
                        }
                    } else {
                        roster = null;
                    }
                }
            });
            return roster;
        }
    }

    /**
     * @return The name of the note, or the name of its first page
     */
    public String getNoteName() {
        String name = super.getString2("name");
        // Falls back to the first page's name. The result is still empty or null when neither has
        // one.
        if(StringUtils.isEmpty(name)) {
            BinderPage page = getFirstPage();
            if(page != null) {
                name = page.getName();
            }
        }

        return name;
    }

    public int getKind() {
        return kind;
    }

    /**
     * @return Creation time of the note
     */
    @Override
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    /** The note's kind (1 = comment roster). */
    public int getNoteType() {
        return kind;
    }

    /** Who made the note: its roster entry. */
    public MeetingParticipant getActor() {
        return getRoster();
    }

    public String getFileName() {
        return getNoteName();
    }
}
