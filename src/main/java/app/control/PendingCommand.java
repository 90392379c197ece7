/*
 * Holds one request that is waiting on the device: the flow callback, the target message ID, the
 * listener to answer and optional parameters. It also carries two flags set after creation,
 * completion and whether the partner was present. SdkBaseControl.dispatch takes it as its single
 * argument.
 */
package app.control;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.HashMap;

public class PendingCommand {
    /**
     * This constructor leaves params null, so getParams returns null for commands built without
     * parameters.
     */
    public PendingCommand(SdkManager.FlowCommand callback, LorvevelMessageID target, LorvevelDeviceListener listener) {
        this.callback = callback;
        messageId = target;
        this.listener = listener;
    }

    public PendingCommand(SdkManager.FlowCommand callback, LorvevelMessageID target, HashMap<String, Object> params, LorvevelDeviceListener listener) {
        this.callback = callback;
        messageId = target;
        this.listener = listener;
        this.params = params;
    }

    public final SdkManager.FlowCommand getCallback() {
        return callback;
    }

    /**
     * getCallback, getFlowType and getApiType all return the same callback field.
     */
    public final SdkManager.FlowCommand getFlowType() { return callback; }
    public final SdkManager.FlowCommand getApiType() { return callback; }

    public final boolean isPartnerExisting() { return partnerExisting; }
    /**
     * setPartnerExisting and setPartnerExists write the same field.
     */
    public final void setPartnerExisting(boolean partnerExisting) { this.partnerExisting = partnerExisting; }
    public final void setPartnerExists(boolean partnerExisting) { this.partnerExisting = partnerExisting; }

    public final LorvevelDeviceListener getListener() {
        return listener;
    }

    public final LorvevelMessageID getMessageId() {
        return messageId;
    }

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
     * The fields are public, so they can change without going through the setters.
     */
    public SdkManager.FlowCommand callback;
    public LorvevelMessageID messageId;
    public LorvevelDeviceListener listener;
    public HashMap<String, Object> params;
    /**
     * Starts false and is changed only through setCompleted or direct field access.
     */
    public boolean completed;
    /** Whether the partner earbud was present when the control dispatched this command. */
    public boolean partnerExisting;
}
