/*
 * Holds the sender only weakly and passes it to a three-argument onCall; once the sender has been
 * garbage-collected, subclasses receive null as the sender.
 */
package cn.evledor.gongyi.app.base;

import java.lang.ref.WeakReference;

public abstract class RefCallback<S, T> extends Callback<T> {

    private final WeakReference<S> senderRef;

    public RefCallback(S sender) {
        senderRef = new WeakReference<S>(sender);

    }

    @Override
    protected void onCall(T result, String exception) {
        onCall(senderRef.get(), result, exception);
    }

    protected abstract void onCall(S sender, T result, String exception);
}
