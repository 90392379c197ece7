package com.lorvevel.sdk.api.device;

public class ApiStrategy {
    private int connectTimeout;

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
}
