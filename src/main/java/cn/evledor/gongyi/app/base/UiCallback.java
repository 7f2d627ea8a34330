/*
 * Hands results to a wrapped Callback on the main thread: onCall posts a Runnable to a Handler
 * built on the main looper, and that Runnable later calls the wrapped callback's call.
 */
package cn.evledor.gongyi.app.base;

import android.os.Handler;
import android.os.Looper;

public class UiCallback<T> extends Callback<T> {

    private final Callback<T> callback;

    private final Handler uiHandler;

    public UiCallback(Callback<T> callback) {
        this.callback = callback;
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onCall(T result, String exception) {
        uiHandler.post(new CallbackRunnable(result, exception));
    }

    /**
     * Captures the result and the error so they are still there when the posted run executes.
     */
    private class CallbackRunnable implements Runnable {
        private final T result;
        private final String exception;

        public CallbackRunnable(T result, String exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public void run() {
            callback.call(result, exception);
        }
    }
}
