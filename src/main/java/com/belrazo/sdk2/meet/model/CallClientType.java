/*
 * Maps the log's integer peer client codes to constants: 10 is UC, 20 is PHONE, and any other
 * value, 0 included, becomes INVALID; getValue returns the code.
 */
package com.belrazo.sdk2.meet.model;

public enum CallClientType {
    /**
     * Invalid client
     */
    INVALID(0),
    /**
     * UC client
     */
    UC(10),
    /**
     * Phone Client
     */
    PHONE(20),
    ;

    private int value;

    CallClientType(int value) {
        this.value = value;
    }

    public static CallClientType valueOf(int value) {
        switch (value) {
            case 10:
                return UC;
            case 20:
                return PHONE;
            default:
                return INVALID;
        }
    }

    public int getValue() {
        return value;
    }
}
