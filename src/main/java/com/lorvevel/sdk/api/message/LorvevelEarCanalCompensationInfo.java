package com.lorvevel.sdk.api.message;

public class LorvevelEarCanalCompensationInfo {
    private int earCanalCompensationStatus;
    private int earCanalCompensationOnOff;
    private int earCanalCompensationFilter;
    private int defaultFilter;
    private int filter;

    public void setEarCanalCompensationStatus(int status) { this.earCanalCompensationStatus = status; }

    public int getEarCanalCompensationOnOff() { return earCanalCompensationOnOff; }
    public void setEarCanalCompensationOnOff(int onOff) { this.earCanalCompensationOnOff = onOff; }

    public int getEarCanalCompensationFilter() { return earCanalCompensationFilter; }
    public void setEarCanalCompensationFilter(int filter) { this.earCanalCompensationFilter = filter; }

    public int getDefaultFilter() { return defaultFilter; }
    public void setDefaultFilter(int defaultFilter) { this.defaultFilter = defaultFilter; }

    public int getFilter() { return filter; }
    public void setFilter(int filter) { this.filter = filter; }
}
