package lorvevel.data;

/**
 * Result of an ANC user-trigger run, and the coefficients an update writes to the earbuds. Callers
 * use three sets of names for the same values: primary = left = main and secondary = right =
 * other; UU threshold = ANC offset = param; coef = ANC data; result code = status; ANC index =
 * filter.
 */
public class AncEventData {
    private int resultCode;
    private int ancIndex;
    private int primaryLibStatus;
    private int secondaryLibStatus;
    private int primaryUuThreshold;
    private int secondaryUuThreshold;
    private byte[] primaryCoef;
    private byte[] secondaryCoef;
    private int primaryWearingStatus, secondaryWearingStatus;
    private int primaryPzFirStatus, secondaryPzFirStatus;
    private int primaryPzStatus, secondaryPzStatus;
    private int primarySzStatus, secondarySzStatus;
    private int primaryMobileStatus, secondaryMobileStatus;
    private int primaryFfGainStatus, secondaryFfGainStatus;

    public void setResultCode(int resultCode) { this.resultCode = resultCode; }
    public int getStatus() { return resultCode; }
    public void setAncIndex(int ancIndex) { this.ancIndex = ancIndex; }
    public int getFilter() { return ancIndex; }
    public void setPrimaryLibStatus(int status) { primaryLibStatus = status; }
    public void setSecondaryLibStatus(int status) { secondaryLibStatus = status; }

    public void setPrimaryUuThreshold(int threshold) { primaryUuThreshold = threshold; }
    public void setSecondaryUuThreshold(int threshold) { secondaryUuThreshold = threshold; }
    public void setLeftUserUnawareThreshold(int threshold) { primaryUuThreshold = threshold; }
    public void setRightUserUnawareThreshold(int threshold) { secondaryUuThreshold = threshold; }
    public void setLeftAncOffset(int threshold) { primaryUuThreshold = threshold; }
    public void setRightAncOffset(int threshold) { secondaryUuThreshold = threshold; }
    public int getLeftAncOffset() { return primaryUuThreshold; }
    public int getRightAncOffset() { return secondaryUuThreshold; }
    public int getMainParam() { return primaryUuThreshold; }
    public int getOtherParam() { return secondaryUuThreshold; }

    public void setPrimaryCoef(byte[] coef) { primaryCoef = coef; }
    public void setSecondaryCoef(byte[] coef) { secondaryCoef = coef; }
    public void setLeftUserTriggerCoef(byte[] coef) { primaryCoef = coef; }
    public void setRightUserTriggerCoef(byte[] coef) { secondaryCoef = coef; }
    public void setLeftAncData(byte[] coef) { primaryCoef = coef; }
    public void setRightAncData(byte[] coef) { secondaryCoef = coef; }
    public byte[] getLeftAncData() { return primaryCoef; }
    public byte[] getRightAncData() { return secondaryCoef; }
    public byte[] getMainCoef() { return primaryCoef; }
    public byte[] getOtherCoef() { return secondaryCoef; }

    public void setPrimaryWearingStatus(int status) { primaryWearingStatus = status; }
    public void setSecondaryWearingStatus(int status) { secondaryWearingStatus = status; }
    public void setPrimaryPzFirStatus(int status) { primaryPzFirStatus = status; }
    public void setSecondaryPzFirStatus(int status) { secondaryPzFirStatus = status; }
    public void setPrimaryPzStatus(int status) { primaryPzStatus = status; }
    public void setSecondaryPzStatus(int status) { secondaryPzStatus = status; }
    public void setPrimarySzStatus(int status) { primarySzStatus = status; }
    public void setSecondarySzStatus(int status) { secondarySzStatus = status; }
    public void setPrimaryMobileStatus(int status) { primaryMobileStatus = status; }
    public void setSecondaryMobileStatus(int status) { secondaryMobileStatus = status; }
    public void setPrimaryFfGainStatus(int status) { primaryFfGainStatus = status; }
    public void setSecondaryFfGainStatus(int status) { secondaryFfGainStatus = status; }
}
