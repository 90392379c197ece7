package app.mmi;

import app.listener.MmiManager;
import util.ByteUtils;
import app.codec.MessageCodec;
import gesture.GestureManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class PeerKeyMapCommand extends MmiStage {
    public byte[] content;

    public PeerKeyMapCommand(MmiManager manager) {
        super(manager);
        stageName = "MmiStageSetPeerKeyMap";
        commandId = 2561; //0xa01
        requestType = 0x5b;
    }

    @Override
    public final void queueCommand() {
        MessageCodec.setFlags(relay, agentChannel);
        // Uses encodeBytesPlain and prefix 0xEF 0xF2, unlike the 0xE7 key map.
        content = MessageCodec.encodeBytesPlain(GestureManager.getGestures());
        byte[] payload = new byte[(2 + content.length)];
        payload[0] = (byte) 0xef;
        payload[1] = (byte) 0xf2;
        System.arraycopy(content, 0, payload, 2, content.length);
        BasePacket packet = new BasePacket((byte) 90, commandId, payload);
        queue.offer(packet);
        stageMap.put(stageName, packet);
    }

    @Override
    public final void onResponse(int commandId, byte[] payload, byte type, int status) {
        logger.d(stageName, "MmiStageSetPeerKeyMap " + (relay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(payload));
        // Only the packet status is set; finished, stageResult and any callback stay untouched.
        if (commandId != this.commandId) {
            return;
        }
        BasePacket current = stageMap.get(stageName);
        current.setStatus(type == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }
}
