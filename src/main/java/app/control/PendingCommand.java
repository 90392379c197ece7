package app.control;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.HashMap;

/**
 * Holds one queued request until it is dispatched. The first constructor leaves params null, and
 * completed starts false in both constructors.
 */
public class PendingCommand {
    public PendingCommand(FlowManager.FlowCommand callback, LorvevelMessageID target, LorvevelDeviceListener listener) {
        this.callback = callback;
        messageId = target;
        this.listener = listener;
    }

    public PendingCommand(FlowManager.FlowCommand callback, LorvevelMessageID target, HashMap<String, Object> params, LorvevelDeviceListener listener) {
        this.callback = callback;
        messageId = target;
        this.listener = listener;
        this.params = params;
    }

    public final FlowManager.FlowCommand getCallback() {
        return callback;
    }

    public final LorvevelDeviceListener getListener() {
        return listener;
    }

    public final LorvevelMessageID getMessageId() {
        return messageId;
    }

    /**
     * Returns the stored map itself, so changes made by a caller show up in this command.
     */
    public final HashMap<String, Object> getParams() {
        return this.params;
    }

    public final boolean getCompleted() {
        return completed;
    }

    public final void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * The fields are public and non-final, so they can change without going through the setter.
     */
    public FlowManager.FlowCommand callback;
    public LorvevelMessageID messageId;
    public LorvevelDeviceListener listener;
    public HashMap<String, Object> params;
    public boolean completed;
}
