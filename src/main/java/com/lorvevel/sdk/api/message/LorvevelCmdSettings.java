package com.lorvevel.sdk.api.message;

public class LorvevelCmdSettings {
    private byte respType;
    private byte[] command;

    public byte getRespType() { return respType; }
    public void setRespType(byte respType) { this.respType = respType; }

    public byte[] getCommand() { return command; }
    public void setCommand(byte[] command) { this.command = command; }
}
