/*
 * Relay form of the key-map request. The same encoded payload is built under the inner id 0xa01
 * and wrapped by toRelay, to be sent under 3329. Because isRelay is true, setFlags receives true
 * and the listener report uses the partner role id.
 */
package app.mmi;

import app.listener.MmiManager;
import util.ByteUtils;
import app.codec.MessageCodec;
import app.registry.StatusRecord;
import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class KeyMapRelayCommand extends MmiStage {
    public byte[] content;

    public KeyMapRelayCommand(MmiManager manager) {
        super(manager);
        stageName = "MmiStageSetKeyMapRelay";
        cmdId = 3329;
        respId = 93;
        // relayCmdId and relayRespId describe the inner request; cmdId and respId describe the
        // relay wrapper that toRelay produces.
        relayCmdId = 0xa01;
        relayRespId = 0x5b;
        isRelay = true;
    }

    @Override
    public final void sendRequest() {
        MessageCodec.setFlags(isRelay, DEFAULT_FLAG);
        content = MessageCodec.encodeBytes(StatusRecord.getCompleted());
        byte[] payload = new byte[(2 + content.length)];
        payload[0] = (byte) 0xe7;
        payload[1] = (byte) 0xf2;
        System.arraycopy(content, 0, payload, 2, content.length);
        BasePacket packet = new BasePacket((byte) 90, relayCmdId, payload);
        // The wrapped packet, not the inner one, is what gets queued and stored in pending under
        // stageName.
        packet = toRelay(packet);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int cmdId, byte[] payload, byte type, int status) {
        logger.d(stageName, "MmiStageSetKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(payload));
        // Matching is on the inner id 2561, which equals relayCmdId 0xa01, not on the wrapper's
        // 3329.
        if (cmdId != 2561) {
            return;
        }
        BasePacket current = pending.get(stageName);
        listenerManager.notifySetKeyMap(isRelay ? Role.PARTNER.getId() : Role.AGENT.getId(), type);
        if (type == 0) {
            current.setStatus(MmiStatus.Success);
            done = true;
            result = 0;
        } else {
            current.setStatus(MmiStatus.NotSend);
        }
    }
}
