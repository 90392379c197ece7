package app.mmi;

import app.listener.MmiManager;
import util.ByteUtils;
import app.codec.MessageCodec;
import gesture.GestureManager;
import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class KeyMapCommand extends MmiStage {
    public byte[] content;

    public KeyMapCommand(MmiManager manager) {
        super(manager);
        stageName = "MmiStageSetKeyMap";
        commandId = 2561; //0xa01
        requestType = 0x5b;
    }

    @Override
    public final void queueCommand() {
        // Flags are set on the static codec just before encoding, so this stage's relay and
        // agentChannel apply to the encoded gestures.
        MessageCodec.setFlags(relay, agentChannel);
        content = MessageCodec.encodeBytes(GestureManager.getGestures());
        byte[] payload = new byte[(2 + content.length)];
        // Prefix 0xE7 0xF2, then the encoded gestures.
        payload[0] = (byte) 0xe7;
        payload[1] = (byte) 0xf2;
        System.arraycopy(content, 0, payload, 2, content.length);
        BasePacket packet = new BasePacket((byte) 90, commandId, payload);
        queue.offer(packet);
        stageMap.put(stageName, packet);
    }

    @Override
    public final void onResponse(int commandId, byte[] payload, byte type, int status) {
        logger.d(stageName, "MmiStageSetKeyMap " + (relay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(payload));
        // Responses for any command other than 0xA01 are ignored.
        if (commandId != 2561) {
            return;
        }
        BasePacket current = stageMap.get(stageName);
        callback.updateKeyMap(relay ? Role.PARTNER.getId() : Role.AGENT.getId(), type);
        // Only success finishes the stage with result 0. A failure leaves finished and stageResult
        // as they were.
        if (type == 0) {
            current.setStatus(MmiStatus.Success);
            finished = true;
            stageResult = 0;
        } else {
            current.setStatus(MmiStatus.NotSend);
        }
    }
}
