package gesture;

/**
 * One gesture (a key and side, ids 1 to 10) and the action id set for it.
 */
public class GestureInfo {
    private int gestureId;
    private int actionId;

    public GestureInfo() {
    }

    public GestureInfo(int gestureId, int actionId) {
        this.gestureId = gestureId;
        this.actionId = actionId;
    }

    public int getGestureId() {
        return gestureId;
    }

    public void setGestureId(int gestureId) {
        this.gestureId = gestureId;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }
}
