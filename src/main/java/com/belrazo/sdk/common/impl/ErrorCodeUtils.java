/*
 * Translates error codes from two sources into one small set of SDK error codes, and turns those
 * SDK codes into English messages. The int overload maps server error codes and the MeetError
 * overload maps meeting error codes; both return 0 for anything they do not list.
 * convertToSDKErrorMessage then gives text for codes 1 to 12 and "Unknown error" for every other
 * code, including 0.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.meetsdk.MeetError;

public class ErrorCodeUtils {

    /**
     * Several server codes share one SDK code: 404, 406, 409 and 60010 all become 7, and 413 and
     * the codes 100 to 170 listed last all become 4. An unlisted code such as 500 gives 0.
     */
    public static int convertToSDKErrorCode(int serverErrorCode) {
        int sdkErrorCode = 0;
        switch (serverErrorCode) {
            // Authentication-style failures 401, 2081 to 2085 except 2084, and 2020 further down
            // all give 6.
            case 401:
            case 2081:
            case 2082:
            case 2083:
            case 2085:
                sdkErrorCode = 6;
                break;
            case 400:
                sdkErrorCode = 9;
                break;
            case 403:
                sdkErrorCode = 3;
                break;
            case 404:
            case 406:
                sdkErrorCode = 7;
                break;
            case 408:
                sdkErrorCode = 5;
                break;
            case 409:
            case 60010:
                sdkErrorCode = 7;
                break;
            case 412:
                sdkErrorCode = 8;
                break;
            case 2020:
                sdkErrorCode = 6;
                break;
            case 3000:
                sdkErrorCode = 2;
                break;
            case 413:
                sdkErrorCode = 4;
                break;
            case 10201:
                sdkErrorCode = 1;
                break;
            case 60030:
                sdkErrorCode = 12;
                break;
            case 60020:
                sdkErrorCode = 11;
                break;
            case 100:
            case 110:
            case 120:
            case 130:
            case 150:
            case 160:
            case 170:
                sdkErrorCode = 4;
        }
        return sdkErrorCode;
    }

    public static String convertToSDKErrorMessage(int errorCode) {
        // Kept for 0 and for any code outside 1 to 12.
        String msg = "Unknown error";
        switch (errorCode) {
            case 1:
                msg = "No account is linked yet";
                break;
            case 2:
                msg = "No network connection";
                break;
            case 3:
                msg = "No permission for the request";
                break;
            case 4:
                msg = "Exceed limit of the user’s plan";
                break;
            case 5:
                msg = "Request timeout";
                break;
            case 6:
                msg = "Invalid account info";
                break;
            case 7:
                msg = "Some object related with the request is invalid";
                break;
            case 8:
                msg = "The precondition of the request is not satisfied";
                break;
            case 9:
                msg = "The request is not valid which typically means parameter error";
                break;
            case 10:
                msg = "The request is not supported by the device or declined by the user";
                break;
            case 11:
                msg = "Meeting already ended";
                break;
            case 12:
                msg = "Incorrect meet password";
                break;
        }
        return msg;
    }

    /**
     * SDK code 10 comes only from this overload, from meeting codes 1027 or 1283.
     */
    public static int convertToSDKErrorCode(MeetError error) {
        int sdkErrorCode = 0;
        switch (error.getCode()) {
            // Case 2 sets 9 and then falls through to the shared break, so it returns 9, while
            // code 1 and unlisted codes keep 0. For example code 3 gives 2 and code 775 gives 7.
            case 2:
                sdkErrorCode = 9;
            case 1:
            default:
                break;
            case 3:
            case 4:
                sdkErrorCode = 2;
                break;
            case 258:
                sdkErrorCode = 8;
                break;
            case 260:
            case 775:
                sdkErrorCode = 7;
                break;
            case 770:
                sdkErrorCode = 3;
                break;
            case 771:
                sdkErrorCode = 7;
                break;
            case 514:
            case 515:
                sdkErrorCode = 8;
                break;
            case 516:
                sdkErrorCode = 3;
                break;
            case 1027:
            case 1283:
                sdkErrorCode = 10;
        }
        return sdkErrorCode;
    }
}
