/*
 * Keeps a list of device listeners and passes each status code and message on to them. Register
 * skips listeners already in the list and unregister skips absent ones. Both notify paths hold the
 * list's lock while calling every listener in registration order. Subclasses supply dispatch for
 * PendingCommand objects. The logger and list are created in an instance initializer, which runs
 * before any constructor body.
 */
package app.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelBaseControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class SdkBaseControl implements LorvevelBaseControl {
    @Override
    public final void registerGlobalListener(final LorvevelDeviceListener listener) {
        this.logger.d(this.logTag, "function = registerGlobalListener");
        synchronized (this.listeners) {
            // contains compares with equals, so a listener equal to one already registered is not
            // added again and gets only one callback per notification.
            if (!this.listeners.contains(listener)) {
                this.logger.d(this.logTag, "state = gDeviceListenerList.add()");
                this.listeners.add(listener);
                this.logger.d(this.logTag, "variable = gDeviceListenerList size: " + this.listeners.size());
            }
        }
    }

    @Override
    public final void unregisterGlobalListener(final LorvevelDeviceListener listener) {
        this.logger.d(this.logTag, "function = unregisterGlobalListener");
        synchronized (this.listeners) {
            // LinkedList.remove on an absent element would return false anyway; the check keeps
            // the log lines from appearing for a listener that was never registered.
            if (this.listeners.contains(listener)) {
                this.logger.d(this.logTag, "state = gDeviceListenerList.remove()");
                this.listeners.remove(listener);
                this.logger.d(this.logTag, "variable = gDeviceListenerList size: " + this.listeners.size());
            }
        }
    }

    public final void notifyChanged(final LorvevelStatusCode code, final LorvevelBaseMsg msg) {
        this.logger.d(this.logTag, "function = onGlobalChanged");
        // Callbacks run while the lock is held, so another thread that registers or unregisters
        // waits until every listener has been called. A listener that throws stops delivery to
        // those after it.
        synchronized (this.listeners) {
            // code must be non-null because getDescription is called on it unconditionally; msg
            // may be null and is then passed to listeners as null.
            this.logger.d(this.logTag, "variable = code: " + code.getDescription());
            if (msg != null) {
                this.logger.d(this.logTag, "variable = msg: " + msg.getMsgID().getCmdName());
                this.logger.d(this.logTag, "variable = isPush: " + msg.isPush());
            }
            final Iterator<LorvevelDeviceListener> iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onChanged(code, msg);
            }
        }
    }

    public final void notifyRead(final LorvevelStatusCode code, final LorvevelBaseMsg msg) {
        this.logger.d(this.logTag, "function = onGlobalRead");
        synchronized (this.listeners) {
            this.logger.d(this.logTag, "variable = code: " + code.getDescription());
            if (msg != null) {
                this.logger.d(this.logTag, "variable = msg: " + msg.getMsgID().getCmdName());
            }
            final Iterator<LorvevelDeviceListener> iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onRead(code, msg);
            }
        }
    }

    /**
     * These aliases forward to notifyChanged and notifyRead with the same arguments.
     */
    public final void updateOnChanged(final LorvevelStatusCode code, final LorvevelBaseMsg msg) { notifyChanged(code, msg); }
    public final void updateOnRead(final LorvevelStatusCode code, final LorvevelBaseMsg msg) { notifyRead(code, msg); }

    /**
     * Subclasses implement this to act on one PendingCommand; what the boolean result means is
     * defined there.
     */
    public abstract boolean dispatch(PendingCommand command);

    public String logTag = "SDKBaseControl";

    public LorvevelLogger logger;

    public LinkedList<LorvevelDeviceListener> listeners;

    {
        this.logger = LorvevelLogger.getInstance();
        this.listeners = new LinkedList<LorvevelDeviceListener>();
    }
}
