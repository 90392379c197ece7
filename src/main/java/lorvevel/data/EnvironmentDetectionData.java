package lorvevel.data;

/**
 * Environment detection info of the device: a type, two levels (device values / 100) and one
 * value per earbud. Callers read it under three sets of names, by position: type = mode =
 * detection status; first level = left level = level = condition = environment level; second
 * level = right level = status = gain = environment type; agent value = agent SNR; partner value =
 * partner SNR.
 */
public class EnvironmentDetectionData {
    private final int type;
    private final double leftLevel;
    private final double rightLevel;
    private final short agentValue;
    private final short partnerValue;

    public EnvironmentDetectionData(int type, double leftLevel, double rightLevel, short agentValue, short partnerValue) {
        this.type = type;
        this.leftLevel = leftLevel;
        this.rightLevel = rightLevel;
        this.agentValue = agentValue;
        this.partnerValue = partnerValue;
    }

    public int getType() { return type; }
    public int getMode() { return type; }
    public int getDetectionStatus() { return type; }
    public double getLeftLevel() { return leftLevel; }
    public double getLevel() { return leftLevel; }
    public double getCondition() { return leftLevel; }
    public double getEnvironmentLevel() { return leftLevel; }
    public double getRightLevel() { return rightLevel; }
    public double getStatus() { return rightLevel; }
    public double getGain() { return rightLevel; }
    public double getEnvironmentType() { return rightLevel; }
    public short getAgentSnr() { return agentValue; }
    public short getAgentValue() { return agentValue; }
    public short getPartnerSnr() { return partnerValue; }
    public short getPartnerValue() { return partnerValue; }
}
