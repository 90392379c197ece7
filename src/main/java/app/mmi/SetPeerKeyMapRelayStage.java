/*
 * Sends the completed status records, encoded by MessageCodec, to the partner as a relay command
 * behind a fixed two-byte prefix, and marks the request according to the reply status.
 */
package app.mmi;

import app.codec.MessageCodec;
import app.registry.StatusRecord;
import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetPeerKeyMapRelayStage extends MmiStage {
    public byte[] peerKeyMap;

    public SetPeerKeyMapRelayStage(MmiManager manager) {
        super(manager);
        stageName = "MmiStageSetPeerKeyMapRelay";
        cmdId = 0x0D01;
        respId = 0x5D;
        relayCmdId = 0x0A01;
        relayRespId = 0x5B;
        isRelay = true;
    }

    @Override
    public final void sendRequest() {
        // Partner request
        MessageCodec.setFlags(isRelay, MmiStage.DEFAULT_FLAG);
        peerKeyMap = MessageCodec.encodeBytesPlain(StatusRecord.getCompleted());
        // The action buffer is the 2-byte prefix plus the encoded map; a 10-byte map gives a
        // 12-byte action with the map at offsets 2–11.
        byte[] action = new byte[2 + peerKeyMap.length];
        action[0] = (byte) 0xEF;
        action[1] = (byte) 0xF2;
        System.arraycopy( peerKeyMap, 0, action, 2, peerKeyMap.length);

        // Agent payload
        BasePacket packet = new BasePacket((byte) 0x5A, relayCmdId,
                action);

        // Agent wrapper
        BasePacket wrappedCommand = this.toRelay(packet);
        queue.offer(wrappedCommand);
        pending.put(stageName, wrappedCommand);

    }

    @Override
    public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
        logger.d(stageName, "MmiStageSetPeerKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(responsePayload));
        // Only replies whose type equals relayCmdId 0x0A01 update the request status.
        if (responseType != relayCmdId) {
            return;
        }

        BasePacket requestPacket = pending.get(stageName);
        requestPacket.setStatus(status == 0x00 ? MmiStatus.Success : MmiStatus.NotSend);
    }
}
