package lorvevel.data;

/**
 * Full adaptive ANC status of the device (also called FullAdaptiveAncStatus): the device mode and
 * the settings that go with it.
 */
public class AncStatus {
    private final byte mode;
    private byte powerSavingMode;
    private byte activeRate;
    private byte passiveRate;
    private byte freezeEngineeringMode;
    private final byte coefUpdateTime;

    public AncStatus(byte mode, byte freezeEngineeringMode, byte coefUpdateTime) {
        this.mode = mode;
        this.freezeEngineeringMode = freezeEngineeringMode;
        this.coefUpdateTime = coefUpdateTime;
    }

    public AncStatus(byte mode, byte powerSavingMode, byte activeRate, byte passiveRate, byte coefUpdateTime) {
        this.mode = mode;
        this.powerSavingMode = powerSavingMode;
        this.activeRate = activeRate;
        this.passiveRate = passiveRate;
        this.coefUpdateTime = coefUpdateTime;
    }

    public byte getMode() { return mode; }
    public byte getPowerSavingMode() { return powerSavingMode; }
    public byte getActiveRate() { return activeRate; }
    public byte getPassiveRate() { return passiveRate; }
    public byte getFreezeEngineeringMode() { return freezeEngineeringMode; }
    public byte getCoefUpdateTime() { return coefUpdateTime; }
}
