package headset;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for one earbud of the headset: the state its commands read and change. The agent earbud
 * answers the phone; the partner answers what the agent relays to it (0x0D01).
 */
public class Earbud {
    /** The setting that picks the chip family the SDK sees (NV key 0x1002). */
    public String chipName = "AB1568";
    /** NVDM version (NV key 0x1001), the first data byte of its answer. */
    public byte nvdmVersion = 1;
    /** Answered on NV key deviceTypeKey once that is set. */
    public int deviceTypeKey = -1;
    public byte deviceType = 0;
    /** Role byte of command 0x0CC4; 0x40 is what the SDK takes for BLE/LE-audio earbuds. */
    public byte role = 0x40;
    public String name = "Headset";
    public int battery = 100;
    public String version = "1.0.0";
    /** Any other NV key: its data. */
    public final Map<Integer, byte[]> nv = new HashMap<>();

    /** Data of an NV key, empty when the key is unknown. */
    public byte[] nvData(int key) {
        if (key == 0x1002) return chipName.getBytes(StandardCharsets.US_ASCII);
        if (key == 0x1001) return new byte[]{nvdmVersion};
        if (key == deviceTypeKey) return new byte[]{deviceType};
        return nv.getOrDefault(key, new byte[0]);
    }
}
