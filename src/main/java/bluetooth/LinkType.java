package bluetooth;

public enum LinkType {
    SPP,
    GATT_LE
}
