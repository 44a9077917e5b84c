/*
 * Holds the outcome of a call: a success flag given by the two constants, an API key, a message,
 * an error code and a user. success starts at RESPONSE_SUCCESS_FAILED, so a result that is never
 * filled in reads as a failure; all other fields start null.
 */
package com.garrevan.lib.domain;

public class MTalkResult {

    public static final int RESPONSE_SUCCESS_FAILED = 0;
    public static final int RESPONSE_SUCCESS_OK = 1;
    private int success = RESPONSE_SUCCESS_FAILED;
    private String APIKey = null;

    private String msg = null;

    private String errorcode = null;
    private User user = null;


    public String getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(String errorcode) {
        this.errorcode = errorcode;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public String getAPIKey() {
        return APIKey;
    }

    public void setAPIKey(String aPIKey) {
        APIKey = aPIKey;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public User getUser() {
        return user;
    }


    public void setUser(User user) {
        this.user = user;
    }
}
