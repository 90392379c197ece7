package com.lorvevel.liblogger;

/**
 * Hands out the logger for a device address; all devices share the one logger.
 */
public class LorvevelLoggerMgr {

    private static final LorvevelLoggerMgr INSTANCE = new LorvevelLoggerMgr();

    public static LorvevelLoggerMgr getInstance() {
        return INSTANCE;
    }

    public LorvevelLogger getLogger(String address) {
        return LorvevelLogger.getInstance();
    }
}
