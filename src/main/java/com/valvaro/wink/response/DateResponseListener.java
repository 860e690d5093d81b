package com.valvaro.wink.response;

import android.content.Context;

import com.valvaro.wink.request.DateError;

/**
 * Gets one request's outcome on the main thread. With handleErrorState set, an error code is
 * first given to ErrorStateHandler, and onError runs only when that opened no other screen.
 */
public abstract class DateResponseListener<T extends DateResponse> {

    private final Context context;
    private final boolean handleErrorState;

    public DateResponseListener(Context context, boolean handleErrorState) {
        this.context = context;
        this.handleErrorState = handleErrorState;
    }

    public abstract void onComplete(T response);

    public abstract void onError(DateError error);

    public void deliverError(DateError error) {
        if (handleErrorState && new ErrorStateHandler().handleState(context, error.getCode())) {
            return;
        }
        onError(error);
    }
}
