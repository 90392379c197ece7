package app.mmi;

import app.listener.MmiManager;
import util.ByteUtils;
import app.codec.MessageCodec;
import gesture.GestureManager;
import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class KeyMapRelayCommand extends MmiStage {
    public byte[] content;

    public KeyMapRelayCommand(MmiManager manager) {
        super(manager);
        stageName = "MmiStageSetKeyMapRelay";
        commandId = 3329;
        requestType = 93;
        // The inner 0xA01/0x5B command travels inside the outer 3329/93 request.
        relayCommandId = 0xa01;
        relayRequestType = 0x5b;
        relay = true;
    }

    @Override
    public final void queueCommand() {
        MessageCodec.setFlags(relay, agentChannel);
        content = MessageCodec.encodeBytes(GestureManager.getGestures());
        byte[] payload = new byte[(2 + content.length)];
        payload[0] = (byte) 0xe7;
        payload[1] = (byte) 0xf2;
        System.arraycopy(content, 0, payload, 2, content.length);
        // The packet is built with relayCommandId and then wrapped; stageMap holds the wrapped
        // packet.
        BasePacket packet = new BasePacket((byte) 90, relayCommandId, payload);
        packet = wrapForRelay(packet);
        queue.offer(packet);
        stageMap.put(stageName, packet);
    }

    @Override
    public final void onResponse(int commandId, byte[] payload, byte type, int status) {
        logger.d(stageName, "MmiStageSetKeyMap " + (relay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(payload));
        // The filter is 2561 (0xA01), the inner id, not this.commandId 3329.
        if (commandId != 2561) {
            return;
        }
        BasePacket current = stageMap.get(stageName);
        // relay is always true here, so the partner role is reported.
        callback.updateKeyMap(relay ? Role.PARTNER.getId() : Role.AGENT.getId(), type);
        if (type == 0) {
            current.setStatus(MmiStatus.Success);
            // Only success finishes the stage. A failure leaves finished and stageResult
            // unchanged.
            finished = true;
            stageResult = 0;
        } else {
            current.setStatus(MmiStatus.NotSend);
        }
    }
}
