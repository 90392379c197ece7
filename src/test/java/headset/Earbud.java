package headset;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for one earbud of the headset: the state its commands read and change. The agent earbud
 * answers the phone; the partner answers what the agent relays to it (0x0D01). Every answer file
 * reads and writes this one state.
 */
public class Earbud {
    /** The setting that picks the chip family the SDK sees (NV key 0x1002). */
    public String chipName = "AB1568";
    /** NVDM version (NV key 0x1001), the first data byte of its answer. */
    public byte nvdmVersion = 1;
    /** Answered on NV key deviceTypeKey, the common manager's 0xF200. */
    public int deviceTypeKey = 0xF200;
    public byte deviceType = 0;
    /** Role byte of command 0x0CC4; 0x40 is what the SDK takes for BLE/LE-audio earbuds. */
    public byte role = 0x40;
    public String name = "Headset";
    public int battery = 100;
    public String version = "1.0.0";
    /** Answer of the agent-channel query (0x0CD4): whether this is the right earbud. */
    public boolean right = true;
    /** Any other NV key: its data (read 0x0A00 and 0x0A0C, written 0x0A01 and 0x0A0D). */
    public final Map<Integer, byte[]> nv = new ConcurrentHashMap<>();
    /**
     * Module values by module id (set 0x0900, read 0x0901); the app-common modules of 0x2C82/0x2C83
     * and the device-link settings of 0x2C86 are kept under SettingsAnswers.APP | id and
     * MmiAnswers.LINK | sub-command.
     */
    public final Map<Integer, byte[]> modules = new ConcurrentHashMap<>();
    public final Anc anc = new Anc();
    /** The realtime EQ last sent whole (0x0E03): rate code → coefficients, five a section; null before. */
    public volatile Map<Integer, int[]> realtimeEq;
    /** LE-audio BIS state: 1 while a subgroup plays, 0 after stop or reset. */
    public byte bisState;
    public byte[] audioFeatures = {0, 1, 0, 0, 0, 0};
    /** Firmware update: its state (0x0101 idle), whether every 4 KiB block reads erased, the version a commit brings. */
    public int fotaState = 0x0101;
    public boolean erased = true;
    public String newVersion = "2.0.0";
    /** Device info (NV key 0xF500, VibeAnswers): the short and the long id, 20 bytes of text each. */
    public String shortId = "0E8D-0001-0000000001", longId = "Headset-0E8D-0001-v1";
    /** Data of the custom command 0x3000 (VibeAnswers): op 1 sets it, op 0 reads it, op 2 pushes it. */
    public byte[] custom = {0};
    /**
     * LE-audio broadcast (VibeAnswers): the source a scan finds (address as shown, SID, RSSI, name,
     * broadcast id, encrypted), the broadcast code set (0x2209) and the source address selected (0x2201).
     */
    public String sourceAddress = "66:55:44:33:22:11", sourceName = "Broadcast";
    public byte sourceSid = 1, sourceRssi = -50;
    public int broadcastId = 0x123456;
    public boolean encrypted = true;
    public byte[] broadcastCode = new byte[16];
    public String selectedSource;
    /** Controls on the buds (MmiAnswers): the payload of the last find-me request (0x2C01), three bytes. */
    public byte[] findMe;
    /**
     * Links (MmiAnswers, 0x2C86): the link history, a record per device (status, 6-byte address,
     * 30-byte name); a device link (sub-command 2) sets the status of the record of its address.
     */
    public final java.util.List<byte[]> linkHistory = new java.util.concurrent.CopyOnWriteArrayList<>(java.util.List.of(
            java.util.Arrays.copyOf(new byte[]{0, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 'P', 'h', 'o', 'n', 'e'}, 37)));
    /** ANC and detection (AncAnswers): how well the earbud seals the ear, as the sealing test (0x0E13 mode 0) measures it. */
    public byte sealing = 80;
    /** Firmware-update info (FotaAnswers): the version of the read-only file system (0x1D02). */
    public String rofsVersion = "1.0.0";

    /** Noise-cancelling state (AncAnswers); module 5 reads its filter and gain. */
    public static class Anc {
        public byte filter = 1;
        public short gain = 100;
        public byte defaultFilter = 1;
        /** The filter a user-trigger coefficient update makes, and the compensation status. */
        public byte userTriggerFilter = 9;
        public byte compensationStatus = 1;
        /** Full adaptive ANC: device mode, power saving, passive rate, active rate, coef update time. */
        public byte[] fullAdaptive = {10, 0, 0, 0, 0};
        /** 0x0E17 detection on/off by type (0 wind, 3 environment). */
        public final Map<Integer, Byte> detection = new ConcurrentHashMap<>();
        public byte[] windInfo = {1, 2, 0, 0, 3};
        /** Environment info: two levels in hundredths, a type, one value per earbud (LE). */
        public byte[] environmentInfo = {(byte) 250, 0, 100, 0, 1, 10, 0, 20, 0};
        /** Recorded data as type-length-value records: Pz FIR data (3) and its status (4); Sz data (5). */
        public byte[] pz = {3, 4, 0, 1, 2, 3, 4, 4, 2, 0, 0, 0};
        public byte[] sz = {5, 4, 0, 1, 2, 3, 4};
        /** The UU threshold and coefficients of the last update; null after a restore. */
        public byte[] coef;
    }

    /** Data of an NV key, empty when the key is unknown. */
    public byte[] nvData(int key) {
        if (key == 0x1002) return chipName.getBytes(StandardCharsets.US_ASCII);
        if (key == 0x1001) return new byte[]{nvdmVersion};
        if (key == deviceTypeKey) return new byte[]{deviceType};
        return nv.getOrDefault(key, new byte[0]);
    }

    /** Value of a module; module 5 is the ANC filter and gain; one nothing has set reads as four zero bytes. */
    public byte[] module(int id) {
        if (id == 5) return new byte[]{anc.filter, (byte) anc.gain, (byte) (anc.gain >> 8), 0};
        return modules.getOrDefault(id, new byte[4]);
    }
}
