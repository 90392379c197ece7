package model;

/** A single device as its state query found it. */
public class AgentInfo {
    public String version;
    /** The FOTA state bytes in hex, e.g. "02 11". */
    public String fotaState;
    /** The audio channel; 2 is the right side. */
    public int state;

    public AgentInfo(String version, String fotaState, int state) {
        this.version = version;
        this.fotaState = fotaState;
        this.state = state;
    }
}
