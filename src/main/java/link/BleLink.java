/*
 * Describes a BLE GATT link: the address, the service and TX/RX characteristic UUIDs, an LE
 * transport type and a separate GATT MTU, on top of Transport's fixed 512 link MTU. The
 * one-argument constructor uses the GattUuids defaults; the other takes all three UUIDs from the
 * caller.
 */
package link;

import bluetooth.GattUuids;
import bluetooth.LinkType;

import java.util.UUID;

public class BleLink extends Transport {
    public UUID serviceUuid;

    public UUID txUuid;

    public TransportType transport;

    public UUID rxUuid;


    public final byte[] getData() {
        return data;
    }

    public byte[] data;

    /**
     * BLE GATT transport
     *
     * @param address - bluetooth address
     */
    public BleLink(String address) {
        super(address, LinkType.GATT_LE, 512);

        // gattMtu starts at 0 and is separate from the 512 passed to Transport; FotaController
        // sets it to 0 again through setGattMtu.
        gattMtu = 0;
        transport = TransportType.LE;

        setUuids(GattUuids.SERVICE_UUID,
                GattUuids.TX_UUID,
                GattUuids.RX_UUID);
    }

    /**
     * @param address - bluetooth address
     */
    public BleLink(String address, UUID service, UUID tx, UUID rx) {
        super(address, LinkType.GATT_LE, 512);

        gattMtu = 0;
        transport = TransportType.LE;

        setUuids(service, tx, rx);
    }

    public final int getGattMtu() {
        return gattMtu;
    }

    public int gattMtu;

    public final UUID getRxUuid() {
        return rxUuid;
    }

    public final UUID getServiceUuid() {
        return serviceUuid;
    }

    public final TransportType getTransport() {
        return transport;
    }

    public final UUID getTxUuid() {
        return txUuid;
    }


    /**
     * Stores the three UUIDs as given; nothing checks that they are non-null or distinct.
     */
    public final void setUuids(final UUID ser, final UUID tx, final UUID rx) {
        serviceUuid = ser;
        txUuid = tx;
        rxUuid = rx;
    }

    public final void setGattMtu(int len) {
        gattMtu = len;
    }


    /**
     * Pairs each transport kind with a text description and an int value: AUTO 0, BREDR 1, LE 2.
     */
    public enum TransportType {
        AUTO("TRANSPORT_AUTO", 0),
        BREDR("TRANSPORT_BREDR", 1),
        LE("TRANSPORT_LE", 2);

        private int mValue;
        private String mDescription;

        TransportType(String description, int value) {
            mDescription = description;
            mValue = value;
        }

        public String getDescription() {
            return mDescription;
        }

        public int getValue() {
            return mValue;
        }
    }
}
