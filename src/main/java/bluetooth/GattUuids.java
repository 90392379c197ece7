package bluetooth;

import java.util.UUID;

/**
 * Default UUIDs of the links. The first commit holds no values for the GATT service and its TX
 * and RX characteristics; the ones here are this project's own. SPP_UUID is the standard serial
 * port profile and CLIENT_CONFIG the standard client characteristic configuration descriptor.
 */
public class GattUuids {
    public static final UUID SERVICE_UUID = UUID.fromString("00000000-0000-0000-0099-aabbccdd0001");
    public static final UUID TX_UUID = UUID.fromString("00000000-0000-0000-0099-aabbccdd0002");
    public static final UUID RX_UUID = UUID.fromString("00000000-0000-0000-0099-aabbccdd0003");
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
