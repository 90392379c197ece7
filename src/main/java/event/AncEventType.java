package event;

public class AncEventType {

    /**
     * What a manager tells its connection once the link is up.
     */
    public enum AncEventKind {
        H4,
        HOST_CONNECTED
    }
}
