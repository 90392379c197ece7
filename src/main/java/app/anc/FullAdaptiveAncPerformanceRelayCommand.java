package app.anc;

import app.role.Role;
import lorvevel.anc.AncManager;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class FullAdaptiveAncPerformanceRelayCommand extends AncStageCommand {
    public byte modeByte;
    public byte subModeByte;
    public Role role;

    public byte flagByte = 15;

    public FullAdaptiveAncPerformanceRelayCommand(AncManager ancManager, byte modeByte, byte subModeByte) {
        super(ancManager);
        tag = "AncStageGetFullAdaptiveAncPerformanceDataRelay";
        commandId = 0xd01; // 3329
        packetType = 93;
        role = Role.PARTNER;

        // relayCommandId and innerPacketType describe the wrapped inner packet. isRelay makes
        // onResponse report the data under Role.PARTNER.
        relayCommandId = 0xe26; // 3622
        innerPacketType = 91;
        isRelay = true;

        this.modeByte = modeByte;
        this.subModeByte = subModeByte;
    }

    @Override
    public final void queuePacket() {
        byte[] data = {0x00, flagByte, (byte) 0x02, (byte) 0x00, modeByte, subModeByte};
        BasePacket clone = new BasePacket((byte) 0x5a, relayCommandId, data);
        // The wrapper, not the inner packet, is queued and stored under tag, so the wrapper's
        // status is the one updated.
        BasePacket relay = wrapRelay(clone);
        commandQueue.offer(relay);
        packets.put(tag, relay);
    }

    @Override
    public final void onResponse(int id, byte[] data, byte statusCode, int type) {
        logger.d(tag, "resp packet: " + ByteUtils.toHexString(data));
        BasePacket original = packets.get(tag);
        // The id is compared with the inner command 0xe26 rather than commandId 0xd01, so a reply
        // carrying the wrapper id is rejected.
        if(id != 0xe26 ||
                data.length < 12 ||
                data[7] != flagByte ||
                data[10] != modeByte ||
                data[11] != subModeByte) {
            this.success = false;
            result = -1;
            original.setStatus(MmiStatus.NotSend);
            return;
        }
        int data_len = ByteUtils.toUnsignedShort(data[9], data[8]);
        // As in the direct command, the length must be non-zero and fit within the bytes from
        // offset 10. For example, a 12-byte reply allows at most 2.
        if(data_len == 0 || data_len > data.length - 10) {
            logger.d(tag, "data_len = " + data_len);
            this.success = false;
            result = -1;
            original.setStatus(MmiStatus.NotSend);
            return;
        }
        original.setStatus(MmiStatus.Success);
        this.success = true;
        result = 0;

        byte[] output = new byte[data_len];
        System.arraycopy(data, 10, output, 0, data_len);
        // isRelay is set true in the constructor, so this data is always reported for Role.PARTNER.
        listenerManager.notifyFullAdaptiveAncPerformanceData(isRelay ? Role.PARTNER:Role.AGENT, subModeByte, output);
    }
}
