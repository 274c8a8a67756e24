package com.garlaro.android.ease.net;

/**
 * The API's procedures by code.
 */
public class ApiRequestExecutor {

    public static final int GET_DISPLAYABLE = 1;
    public static final int GENERIC_PROCEDURE = 2;
    public static final int SET_ANDROID_PAY_AVAILABILITY = 10002;

    /** @return the procedure's name as the API knows it, or "UNKNOWN_<code>" */
    public static String getRequestName(int apiProcedureCode) {
        switch (apiProcedureCode) {
            case GET_DISPLAYABLE:
                return "getDisplayable";
            case GENERIC_PROCEDURE:
                return "genericProcedure";
            case SET_ANDROID_PAY_AVAILABILITY:
                return "setAndroidPayAvailability";
            default:
                return "UNKNOWN_" + apiProcedureCode;
        }
    }
}
