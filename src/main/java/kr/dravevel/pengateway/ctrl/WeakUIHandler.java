package kr.dravevel.pengateway.ctrl;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

// Generic handler class, holds weak reference to others
public class WeakUIHandler<T extends WeakUIHandler.WeakUIHandlerListener> extends Handler {

    // the weak reference/handle of the target handler
    private final WeakReference<T> mTargetReference;

    public interface WeakUIHandlerListener {
        public void weakUIHandleMessage(Message message);
    }

    public WeakUIHandler(T target) {
        mTargetReference = new WeakReference<>(target);
    }

    /**
     * Messages that arrive after the target has been collected are dropped, so the handler never
     * keeps the target alive.
     */
    public void handleMessage(Message msg) {

        T target = mTargetReference.get();

        if (target != null) {
            target.weakUIHandleMessage(msg);
        }
    }

    // return the target object of this handle
    // may return null if the target is already cleared
    public T getTarget() {
        return mTargetReference.get();
    }
}
