package com.belrazo.sdk.meet.model;

/**
 * What a MeetSession's "meet will expire" listener receives; nothing reads its contents yet.
 */
public class MeetExpiredData {
}
