package app.ble.gatt;

public class MtuRequest {
    private final int mtu;

    public MtuRequest(int mtu) {
        this.mtu = mtu;
    }

    public int getMtu() {
        return mtu;
    }
}
