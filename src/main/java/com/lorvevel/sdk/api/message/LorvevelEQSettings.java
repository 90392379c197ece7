package com.lorvevel.sdk.api.message;

public class LorvevelEQSettings {
    private int categoryId;
    private int status;
    private LorvevelEQPayload eqPayload;

    public int getCategoryId() { return categoryId; }
    public void setCategoryId(int categoryId) { this.categoryId = categoryId; }

    /** 1 marks the running setting. */
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public LorvevelEQPayload getEqPayload() { return eqPayload; }
    public void setEqPayload(LorvevelEQPayload eqPayload) { this.eqPayload = eqPayload; }
}
