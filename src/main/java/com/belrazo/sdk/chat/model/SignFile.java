package com.belrazo.sdk.chat.model;

import com.belrazo.sdk.common.model.User;

import java.util.List;

/**
 * the interface of sign file
 *
 */
public interface SignFile extends File {

    /**
     * Each state has an explicit numeric code spaced by 10. Lookups therefore match on value(),
     * not ordinal(). For example, 20 maps to IN_PROGRESS.
     */
    public enum SignFileState {
        INVALID(0),
        PREPARING(10),
        IN_PROGRESS(20),
        FINISHED(30),
        FAILED(40);

        private final int value;

        SignFileState(int val) {
            value = val;
        }

        public int value() {
            return value;
        }

        /**
         * An unknown code such as 15 falls back to INVALID instead of throwing, unlike the
         * built-in Enum.valueOf(String).
         */
        public static SignFileState valueOf(int val) {
            SignFileState result = INVALID;
            for (SignFileState e: SignFileState.values()) {
                if (e.value() == val) {
                    result = e;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * These constants have no explicit codes, so valueOf(int) matches on ordinal(). For example, 3
     * maps to DECLINED. Reordering or inserting a constant changes the mapping.
     */
    public enum FileSigneeState {
        INVALID,
        PENDING,
        SIGNING,
        DECLINED,
        SIGNED,
        CANCELED;

        /**
         * Values outside 0..5 return INVALID rather than throwing.
         */
        public static FileSigneeState valueOf(int val) {
            FileSigneeState result = INVALID;
            for (FileSigneeState e: FileSigneeState.values()) {
                if (e.ordinal() == val) {
                    result = e;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * get all signees for the sign file
     * @return signees
     */
    List<User> getAllSignees();

    /**
     * get the signee whose turn currently.
     * @return signee
     */
    User getCurrentSignee();

    /**
     * get the sign state of a signee for the sign file.
     * @param user the signee
     * @return sign state for this signee.
     */
    FileSigneeState getStateForSignee(User user);

    /**
     * get updated timestamp for this signee
     * @param signee the signee
     */
    long getUpdatedTimeForSignee(User signee);

    /**
     * get the decline timestamp for this file
     */
    long getDeclineTime();

    /**
     * get decline reason for this sign file
     */
    String getDeclineReason();

    /**
     * get the file owner
     */
    User getOwner();

    /**
     * get the current sign file state
     */
    SignFileState getState();


}
