package com.lorvevel.sdk.api.message;

public class LorvevelAncUserTriggerSettings {
    private int status;
    private int filter;
    private String inputPath;
    private String outputPath;
    private int leftAncOffset;
    private byte[] leftAncData;
    private int rightAncOffset;
    private byte[] rightAncData;

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getFilter() { return filter; }
    public void setFilter(int filter) { this.filter = filter; }

    public String getInputPath() { return inputPath; }
    public String getOutputPath() { return outputPath; }

    public int getLeftAncOffset() { return leftAncOffset; }
    public void setLeftAncOffset(int leftAncOffset) { this.leftAncOffset = leftAncOffset; }

    public byte[] getLeftAncData() { return leftAncData; }
    public void setLeftAncData(byte[] leftAncData) { this.leftAncData = leftAncData; }

    public int getRightAncOffset() { return rightAncOffset; }
    public void setRightAncOffset(int rightAncOffset) { this.rightAncOffset = rightAncOffset; }

    public byte[] getRightAncData() { return rightAncData; }
    public void setRightAncData(byte[] rightAncData) { this.rightAncData = rightAncData; }
}
