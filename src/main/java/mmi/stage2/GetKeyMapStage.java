/*
 * Sends the key map query directly, without relay, and turns the reply into gestures for
 * listeners. start queues the packet and stores it under name, and onResponse looks it up again by
 * that name, so start must come first. A zero reply length yields the codec's default symbols, and
 * any other length yields symbols parsed from the bytes after the header. Both paths mark the
 * stored packet Success and set resultCode to 0.
 */
package mmi.stage2;

import app.role.Role;
import gesture.GestureInfo;
import app.registry.StatusRecord;
import java.util.List;
import app.codec.MessageCodec;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import util.Log2;

/**
 * Reads the agent's key map with command 0x0A00 and adds the resulting gestures to StatusRecord.
 */
public class GetKeyMapStage extends MmiStage2 {

    public GetKeyMapStage(MmiStageManager manager) {
        super(manager);
        name = "MmiStageGetKeyMap";
        cmdId = 0x0A00;
        ackId = 0X5B;
    }

    @Override
    public final void start() {
        // The payload is the two bytes of 0xf2d6 followed by the two bytes of the maximum length
        // 100.
        byte[] cmdPayload = ByteUtils.toBytes((short) 0xf2d6);
        byte[] payloadLen = ByteUtils.toBytes((short) 100);
        byte[] payload = new byte[] { cmdPayload[0], cmdPayload[1], payloadLen[0], payloadLen[1] };
        BasePacket cp = new BasePacket((byte) 0x5a, 0x0A00, payload);
        queue.offer(cp);
        packets.put(name, cp);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int type) {
        Log2.d(name, "MmiStageGetKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(data));
        if (opCode != 0x0A00) return;
        // A reply shorter than 8 bytes is ignored, and the stage state stays unchanged.
        if (data.length < 8) return;

        // The reply length is read from bytes 6 and 7 and is used only to choose between the
        // default and the parsed path.
        short resLength = ByteUtils.toShort(data[7], data[6]);
        Log2.d(name, "MmiStageGetKeyMap resp length: " + resLength);


        List<GestureInfo> gestureInfoList;
        if (resLength == 0x0000) {

            // If data is empty, initialize with the default value.

            Log2.d(name, "It doesn't exist key action setting.");

            MessageCodec.setFlags(isRelay, DEFAULT_FLAG);
            gestureInfoList = MessageCodec.defaultSymbols();
            for(GestureInfo g : gestureInfoList) StatusRecord.addPending(g);

            // isRelay chooses the partner or the agent role id; this class does not set it.
            listenerMgr.notifyList(isRelay ? Role.PARTNER.getId() : Role.AGENT.getId(), true, gestureInfoList);
        } else {
            // The key data is the rest of the reply after 8 bytes; a 14-byte reply gives 6 bytes
            // of key data.
            byte[] keyData = new byte[data.length - 8];
            System.arraycopy(data, 8, keyData, 0, keyData.length);

            MessageCodec.setFlags(isRelay, DEFAULT_FLAG);
            gestureInfoList = MessageCodec.parseSymbols(ByteUtils.toKeyString(keyData));
            for(GestureInfo g : gestureInfoList) StatusRecord.addPending(g);

            listenerMgr.notifyList(isRelay ? Role.PARTNER.getId() : Role.AGENT.getId(), true, gestureInfoList);
        }
        BasePacket packet = packets.get(name);
        packet.setStatus(MmiStatus.Success);
        this.success = true;
        this.resultCode = 0;
    }
}
