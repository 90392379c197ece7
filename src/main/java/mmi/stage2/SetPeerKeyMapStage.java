/*
 * Sends the completed gestures from StatusRecord to the agent directly as a key map with command
 * 0x0A01. The payload is two fixed bytes followed by the MessageCodec encoding. A matching reply
 * sets the stored packet to Success on status 0 and to NotSend otherwise.
 */
package mmi.stage2;

import app.registry.StatusRecord;
import app.codec.MessageCodec;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class SetPeerKeyMapStage extends MmiStage2 {
    public byte[] keyData;

    public SetPeerKeyMapStage(MmiStageManager manager) {
        super(manager);
        name = "MmiStageSetPeerKeyMap";
        cmdId = 0x0A01;
        ackId = 0X5B;
    }

    @Override
    public final void start() {
        MessageCodec.setFlags(isRelay, DEFAULT_FLAG);

        // The encoding is kept in keyData without the prefix.
        keyData = MessageCodec.encodeBytesPlain(StatusRecord.getCompleted());

        // There are two prefix bytes, then the encoding; an encoding of 6 bytes gives an 8-byte
        // payload.
        byte[] packet = new byte[keyData.length + 2];
        packet[0] = (byte) 0xef;
        packet[1] = (byte) 0xf2;
        System.arraycopy(keyData, 0, packet, 2, keyData.length);

        BasePacket cp = new BasePacket((byte) 0x5a, cmdId, packet);
        queue.offer(cp);
        packets.put(name, cp);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int type) {
        Log2.d(name, "MmiStageSetPeerKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(data));
        // Replies for other commands are ignored; below, only the stored packet's status changes.
        if (opCode != cmdId) return;

        BasePacket packet = packets.get(name);
        packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }
}
