/*
 * Writes the completed gesture entries from StatusRecord to the partner as a key map. start
 * encodes them with MessageCodec, prefixes two fixed bytes, wraps inner command 0x0A01 for relay
 * and records the packet. onResponse ignores replies with any other opcode and marks the packet
 * Success only on status 0.
 */
package mmi.stage2;

import app.registry.StatusRecord;
import app.codec.MessageCodec;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

public class SetPeerKeyMapRelayStage extends MmiStage2 {
    /**
     * The encoded key map from the most recent start, without the two prefix bytes.
     */
    public byte[] keyData;

    public SetPeerKeyMapRelayStage(MmiStageManager manager) {
        super(manager);
        name = "MmiStageSetPeerKeyMapRelay";
        cmdId = 0x0D01;
        ackId = 0X5D;
        innerCmdId = 0x0A01;
        innerAckId = 0x5B;
        isRelay = true;
    }

    @Override
    public final void start() {
        // Flags for this mode are set before encoding, as the read stages set them before parsing.
        MessageCodec.setFlags(isRelay, DEFAULT_FLAG);

        keyData = MessageCodec.encodeBytesPlain(StatusRecord.getCompleted());

        // The two prefix bytes come first, so 10 encoded bytes give a 12-byte payload.
        byte[] packet = new byte[keyData.length + 2];
        packet[0] = (byte) 0xef;
        packet[1] = (byte) 0xf2;
        System.arraycopy(keyData, 0, packet, 2, keyData.length);

        BasePacket cp = new BasePacket((byte) 0x5a, innerCmdId, packet);
        cp = wrapRelay(cp);
        queue.offer(cp);
        packets.put(name, cp);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int type) {
        Log2.d(name, "MmiStageSetKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(data));
        // A reply for any other inner command leaves the stage untouched.
        if (opCode != 0x0A01) return;

        BasePacket packet = packets.get(name);
        if (status == 0) {
            packet.setStatus(MmiStatus.Success);
            this.success = true;
            this.resultCode = 0;
        } else packet.setStatus(MmiStatus.NotSend);
    }
}
