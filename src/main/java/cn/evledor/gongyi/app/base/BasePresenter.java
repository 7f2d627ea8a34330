/*
 * Holds its view together with paused and destroyed flags, which the view bases set by calling
 * onCreate, onPause, onResume and onDestroy. onCreate registers the presenter on the default
 * EventBus and onDestroy unregisters it, so @Subscribe methods in subclasses receive events
 * between those two calls.
 */
package cn.evledor.gongyi.app.base;

import android.support.annotation.CallSuper;

import cn.evledor.gongyi.app.event.EmptyEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BasePresenter<T extends BaseView> {

    private T _baseView;
    private boolean _bPaused;
    private boolean _bDestroyed;
    
    public BasePresenter(T baseView) {
        _baseView = baseView;
        _bPaused = false;
        _bDestroyed = false;
    }
    
    public T getBaseView() { return _baseView; }
    public boolean isDestroyed() { return _bDestroyed; }
    public boolean isPaused() { return _bPaused; }
    
    /**
     * An override that skips super would leave out EventBus registration, and the later unregister
     * would then not match.
     */
    @CallSuper
    public void onCreate() {
        _bDestroyed = false;
        EventBus.getDefault().register(this);
    }
    
    @CallSuper
    public void onDestroy() {
        _bDestroyed = true;
        EventBus.getDefault().unregister(this);
    }

    @CallSuper
    public void onPause() {
        _bPaused = true;
    }

    @CallSuper
    public void onResume() {
        _bPaused = false;
    }
    
    @Subscribe
    public void onEvent(EmptyEvent e) {
        // EventBus要求注册的对象至少有一个@Subscribe方法，否则register会抛出异常
    }
}
