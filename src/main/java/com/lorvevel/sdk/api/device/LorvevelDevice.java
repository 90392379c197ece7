package com.lorvevel.sdk.api.device;

import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;

public class LorvevelDevice {
    private String targetAddr;
    private String deviceName;
    private ApiStrategy apiStrategy;
    private ConnectionProtocol preferredProtocol;
    private String relatedDeviceMAC;
    private String devicePid;
    private String deviceVid;
    private String deviceMid;
    private String deviceUid;
    private String deviceMAC;
    private boolean connectable;
    private DeviceRole role;
    private AudioChannel channel;
    private String firmwareVer;
    private int batteryInfo;

    public String getTargetAddr() { return targetAddr; }
    public void setTargetAddr(String targetAddr) { this.targetAddr = targetAddr; }

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public void setApiStrategy(ApiStrategy apiStrategy) { this.apiStrategy = apiStrategy; }

    public ConnectionProtocol getPreferredProtocol() { return preferredProtocol; }
    public void setPreferredProtocol(ConnectionProtocol protocol) { this.preferredProtocol = protocol; }

    public String getRelatedDeviceMAC() { return relatedDeviceMAC; }

    public String getDevicePid() { return devicePid; }
    public void setDevicePid(String devicePid) { this.devicePid = devicePid; }

    public String getDeviceVid() { return deviceVid; }
    public void setDeviceVid(String deviceVid) { this.deviceVid = deviceVid; }

    public String getDeviceMid() { return deviceMid; }
    public void setDeviceMid(String deviceMid) { this.deviceMid = deviceMid; }

    public String getDeviceUid() { return deviceUid; }

    public String getDeviceMAC() { return deviceMAC; }
    public void setDeviceMAC(String deviceMAC) { this.deviceMAC = deviceMAC; }

    public boolean isConnectable() { return connectable; }
    public void setConnectable(boolean connectable) { this.connectable = connectable; }

    public DeviceRole getRole() { return role; }
    public void setRole(DeviceRole role) { this.role = role; }

    public AudioChannel getChannel() { return channel; }
    public void setChannel(AudioChannel channel) { this.channel = channel; }

    public String getFirmwareVer() { return firmwareVer; }
    public void setFirmwareVer(String firmwareVer) { this.firmwareVer = firmwareVer; }

    public int getBatteryInfo() { return batteryInfo; }
    public void setBatteryInfo(int batteryInfo) { this.batteryInfo = batteryInfo; }
}
