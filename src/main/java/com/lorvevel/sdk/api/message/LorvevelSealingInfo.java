package com.lorvevel.sdk.api.message;

public class LorvevelSealingInfo {
    private int leftSealing;
    private int rightSealing;

    public void setLeftSealing(int leftSealing) { this.leftSealing = leftSealing; }
    public void setRightSealing(int rightSealing) { this.rightSealing = rightSealing; }
}
