/*
 * Requests performance data from the device with command 0xe26 and passes the returned bytes to
 * listeners. queuePacket builds a six-byte payload carrying flagByte, modeByte and subModeByte,
 * queues it, and stores it in packets under tag. onResponse later looks that packet up by the same
 * tag to mark it Success or NotSend, so queuePacket must run first. A reply is accepted only when
 * it echoes flagByte, modeByte and subModeByte at offsets 7, 10 and 11.
 */
package app.anc;

import app.role.Role;
import lorvevel.anc.AncManager;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class FullAdaptiveAncPerformanceCommand extends AncStageCommand {
    public byte modeByte;
    public byte subModeByte;
    public Role role;

    /**
     * Sent at payload index 1 and expected back at response index 7.
     */
    public byte flagByte = 15;

    public FullAdaptiveAncPerformanceCommand(AncManager ancManager, byte modeByte, byte subModeByte) {
        super(ancManager);
        tag = "AncStageGetFullAdaptiveAncPerformanceData";
        commandId = 0xe26;
        packetType = 91;
        role = Role.AGENT;

        this.modeByte = modeByte;
        this.subModeByte = subModeByte;
    }

    @Override
    public final void queuePacket() {
        byte[] data = {0x00, flagByte, (byte) 0x02, (byte) 0x00, modeByte, subModeByte};
        BasePacket clone = new BasePacket((byte) 0x5a, commandId, data);
        commandQueue.offer(clone);
        packets.put(tag, clone);
    }

    @Override
    public final void onResponse(int id, byte[] data, byte statusCode, int type) {
        logger.d(tag, "resp packet: " + ByteUtils.toHexString(data));
        BasePacket original = packets.get(tag);
        if(id != commandId ||
                data.length < 12 ||
                data[7] != flagByte ||
                data[10] != modeByte ||
                data[11] != subModeByte) {
            this.success = false;
            result = -1;
            original.setStatus(MmiStatus.NotSend);
            return;
        }
        // The payload length comes from bytes 8 and 9, and the payload itself starts at offset 10,
        // which is where the echoed mode and sub-mode bytes sit.
        int data_len = ByteUtils.toUnsignedShort(data[9], data[8]);
        // Rejects a zero length or one that runs past the array. For example, a 14-byte reply
        // allows at most 4 bytes from offset 10.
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
        listenerManager.notifyFullAdaptiveAncPerformanceData(isRelay ? Role.PARTNER:Role.AGENT, subModeByte, output);
    }
}
