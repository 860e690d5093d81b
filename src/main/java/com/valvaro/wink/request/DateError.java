package com.valvaro.wink.request;

/**
 * A failed request: the server's error code (-1 when the network failed), its message and the
 * data the response class made of the error payload.
 */
public class DateError {
    private int code;
    private String message;
    private Object errorData;

    public DateError(int code, String message, Object errorData) {
        this.code = code;
        this.message = message;
        this.errorData = errorData;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getErrorData() {
        return errorData;
    }
}
