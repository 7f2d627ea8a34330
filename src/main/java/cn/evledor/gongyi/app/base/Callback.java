/*
 * Delivers a result and an error string: call forwards to the onCall that each subclass
 * implements.
 */
package cn.evledor.gongyi.app.base;

public abstract class Callback<E> {

    public void call(E result, String exception) {
        onCall(result, exception);
    }

    protected abstract void onCall(E result, String exception);
}
