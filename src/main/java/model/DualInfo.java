package model;

/** Both earbuds as the state query found them; first is the agent, second the partner. */
public class DualInfo {
    /** The agent's audio channel; 2 is the right side. */
    public byte selector;
    public String firstVersion;
    public String secondVersion;
    public String agentFotaState;
    public String partnerFotaState;
    public int state;

    public DualInfo(byte selector, String firstVersion, String secondVersion, String agentFotaState, String partnerFotaState) {
        this.selector = selector;
        this.firstVersion = firstVersion;
        this.secondVersion = secondVersion;
        this.agentFotaState = agentFotaState;
        this.partnerFotaState = partnerFotaState;
        this.state = selector;
    }
}
