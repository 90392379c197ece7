/*
 * Sends an NV key reclaim command for a given key to the partner by wrapping it in a relay
 * command, and sets the request status from the reply.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class ReclaimNvKeyRelayStage extends MmiStage {
    public short nvKeyId;

    public ReclaimNvKeyRelayStage(MmiManager manager, short nvKeyId) {
        super(manager);
        this.setNvKeyId(nvKeyId);
    }

    @Override
    public final void sendRequest() {
        byte[] nvKeyIdBytes = ByteUtils.toBytes(nvKeyId);

        final int RACE_NVKEY_RECLAIM = 0x0A03;
        BasePacket commandPacket = new BasePacket((byte) 0x5A, RACE_NVKEY_RECLAIM);
        commandPacket.setPayload(nvKeyIdBytes);

        enqueue(commandPacket);
    }

    @Override
    public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
        logger.d(stageName, "RACE_NVKEY_RECLAIM resp status: " + status);

        BasePacket requestPacket = pending.get(stageName);
        if (status != 0x00) {
            requestPacket.setStatus(MmiStatus.Success);
            result = 0;
        } else {
            requestPacket.setStatus(MmiStatus.NotSend);
        }
    }

    /**
     * Besides storing the key, this sets the outer ids 0x0D01/0x5D, the inner ids 0x0A03/0x5B,
     * needsReply and isRelay; the constructor relies on it for all of them.
     */
    public final void setNvKeyId(short nvKeyId) {
        cmdId = 0x0D01;
        respId = 0x5D;
        relayCmdId = 0x0A03;
        relayRespId = 0x5B;

        this.nvKeyId = nvKeyId;
        needsReply = true;
        this.isRelay = true;
    }

    /**
     * Wraps the packet with toRelay and registers the wrapped packet in pending under stageName,
     * where onResponse looks it up.
     */
    public final void enqueue(BasePacket commandPacket) {
        BasePacket wrappedCommand = this.toRelay(commandPacket);
        queue.offer(wrappedCommand);
        pending.put(stageName, wrappedCommand);
    }
}
