package app.packet;

/**
 * Where a command packet stands in its exchange with the device.
 */
public enum MmiStatus {
    NotSend,
    Sent,
    Success,
    Error
}
