package com.lorvevel.sdk.api.message;

/**
 * filter and gain are what the app sees (a UI_ANC_FILTER ordinal and its gain); ancPassthruFilter
 * is the device's own filter index, with the cached ANC and pass-through gains next to it.
 */
public class LorvevelAncSettings {
    public enum UI_ANC_FILTER {
        OFF,
        ANC1, ANC2, ANC3, ANC4,
        PassThrough1, PassThrough2, PassThrough3,
        HybridPassThrough1, HybridPassThrough2, HybridPassThrough3,
        VividPassThrough1, VividPassThrough2, VividPassThrough3
    }

    private int filter;
    private double gain;
    private int ancMode;
    // -1 is the code's "no sync mode"
    private int syncMode = -1;
    private boolean saveOrNot;
    private int ancPassthruFilter;
    private double ancGain;
    private double passthruGain;
    private byte[] ancData;

    public int getFilter() { return filter; }
    public void setFilter(int filter) { this.filter = filter; }

    public double getGain() { return gain; }
    public void setGain(double gain) { this.gain = gain; }

    public int getAncMode() { return ancMode; }
    public void setAncMode(int ancMode) { this.ancMode = ancMode; }

    public int getSyncMode() { return syncMode; }
    public void setSyncMode(int syncMode) { this.syncMode = syncMode; }

    public boolean getSaveOrNot() { return saveOrNot; }
    public void setSaveOrNot(boolean saveOrNot) { this.saveOrNot = saveOrNot; }

    public int getAncPassthruFilter() { return ancPassthruFilter; }
    public void setAncPassthruFilter(int ancPassthruFilter) { this.ancPassthruFilter = ancPassthruFilter; }

    public double getAncGain() { return ancGain; }
    public void setAncGain(double ancGain) { this.ancGain = ancGain; }

    public double getPassthruGain() { return passthruGain; }
    public void setPassthruGain(double passthruGain) { this.passthruGain = passthruGain; }

    public byte[] getAncData() { return ancData; }
    public void setAncData(byte[] ancData) { this.ancData = ancData; }

    /** The cached gain of a UI filter's family: ANC gain for ANC1-4, pass-through gain for the pass-through filters, else 0. */
    public double queryGain(int uiFilter) {
        if (uiFilter >= UI_ANC_FILTER.ANC1.ordinal() && uiFilter <= UI_ANC_FILTER.ANC4.ordinal()) {
            return ancGain;
        }
        if (uiFilter >= UI_ANC_FILTER.PassThrough1.ordinal() && uiFilter <= UI_ANC_FILTER.VividPassThrough3.ordinal()) {
            return passthruGain;
        }
        return 0;
    }
}
