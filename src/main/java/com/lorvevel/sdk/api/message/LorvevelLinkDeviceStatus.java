package com.lorvevel.sdk.api.message;

public class LorvevelLinkDeviceStatus {
    private byte oldStatus;
    private byte newStatus;
    private final byte[] address;
    private final byte[] name;

    public LorvevelLinkDeviceStatus(byte oldStatus, byte newStatus, byte[] address, byte[] name) {
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.address = address;
        this.name = name;
    }

    public void setOldStatus(byte oldStatus) { this.oldStatus = oldStatus; }
    public void setNewStatus(byte newStatus) { this.newStatus = newStatus; }
    public byte getNewStatus() { return newStatus; }
    public byte[] getAddress() { return address; }
    public byte[] getName() { return name; }
}
