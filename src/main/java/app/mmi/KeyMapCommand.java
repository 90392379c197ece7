/*
 * Sends the completed status records, encoded by MessageCodec, as a key-map request and reports
 * the outcome per role. onResponse sets done and result only on success, so a failed reply leaves
 * the stage unfinished.
 */
package app.mmi;

import app.listener.MmiManager;
import util.ByteUtils;
import app.codec.MessageCodec;
import app.registry.StatusRecord;
import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class KeyMapCommand extends MmiStage {
    public byte[] content;

    public KeyMapCommand(MmiManager manager) {
        super(manager);
        stageName = "MmiStageSetKeyMap";
        cmdId = 2561; //0xa01
        respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        // Flags are set on every send, just before encoding, from this stage's relay flag and the
        // DEFAULT_FLAG that the agent-channel check stores.
        MessageCodec.setFlags(isRelay, DEFAULT_FLAG);
        content = MessageCodec.encodeBytes(StatusRecord.getCompleted());
        // The two fixed header bytes 0xe7 and 0xf2 come before the encoded records, so 20 encoded
        // bytes give a 22-byte payload.
        byte[] payload = new byte[(2 + content.length)];
        payload[0] = (byte) 0xe7;
        payload[1] = (byte) 0xf2;
        System.arraycopy(content, 0, payload, 2, content.length);
        BasePacket packet = new BasePacket((byte) 90, cmdId, payload);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int cmdId, byte[] payload, byte type, int status) {
        logger.d(stageName, "MmiStageSetKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(payload));
        // Only replies for 2561 are handled; any other reply is ignored without touching the
        // pending packet.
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
