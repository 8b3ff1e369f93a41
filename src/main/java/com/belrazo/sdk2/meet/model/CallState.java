/*
 * Maps the log's integer status codes to call states and back through getValue; isFinished is true
 * for exactly the codes 200 to 240, which are CANCELED, NO_ANSWER, DECLINED, ENDED and FAILED.
 */
package com.belrazo.sdk2.meet.model;

public enum CallState {
    INVALID(0),
    INITIALIZED(100),
    RINGING(110),
    CONNECTING(120),
    CONNECTED(130),
    /**
     * Call session ended by canceling
     */
    CANCELED(200),
    /**
     * Call session ended by no answer
     */
    NO_ANSWER(210),
    /**
     * Call session ended by declining
     */
    DECLINED(220),
    /**
     * Call session ended
     */
    ENDED(230),
    FAILED(240),
    ;

    private int value;

    CallState(int value) {
        this.value = value;
    }

    /**
     * Unknown codes, 0 among them, map to INVALID instead of throwing as the built-in
     * valueOf(String) would; a new constant needs its own case here.
     */
    public static CallState valueOf(int value) {
        switch (value) {
            case 100:
                return INITIALIZED;
            case 110:
                return RINGING;
            case 120:
                return CONNECTING;
            case 130:
                return CONNECTED;
            case 200:
                return CANCELED;
            case 210:
                return NO_ANSWER;
            case 220:
                return DECLINED;
            case 230:
                return ENDED;
            case 240:
                return FAILED;
            default:
                return INVALID;
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * Tests the raw code, so a new end state must be added to this list as well.
     */
    public boolean isFinished() {
        return value == 200 || value == 210 || value == 220 || value == 230 || value == 240;
    }
}
