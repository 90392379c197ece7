/*
 * Writes a full key of data to the partner side through a relay packet. The constructor stores the
 * key id, data and retry limit through configure. sendRequest wraps a Race2561DataPacket built
 * from them, stores it in pending and raises the response timeout to 5000 ms; onResponse sets the
 * stored packet's status from commandId and puts the timeout back to the default.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import calvivan.Race2561DataPacket;

public class WriteFullKeyStage2 extends MmiStage {

    public int keyId;
    public byte[] keyData;

    public WriteFullKeyStage2(MmiManager manager, int keyId, byte[] keyData, int maxRetry) {
        super(manager);
        configure(keyId, keyData);
        // maxRetry is set after configure, which does not touch it.
        this.maxRetry = maxRetry;
    }

    @Override
    public final void sendRequest() {
        // queuePacket takes a BasePacket, so the data packet is a BasePacket subtype, and it is
        // wrapped for relay before queueing.
        Race2561DataPacket packet = new Race2561DataPacket(this.keyId, this.keyData);
        queuePacket(packet);
        // The timeout is raised only after the packet is queued.
        this.manager.setRspTimeoutMs(5000);
    }

    @Override
    public final void onResponse(int rawId, byte[] raw, byte commandId, int subcommandId) {
        logger.d(stageName, "RACE_NVKEY_WRITEFULLKEY resp status: " + commandId);
        // Only a zero commandId counts as Success; done and result are not changed here.
        MmiStatus status = (commandId == 0) ? MmiStatus.Success : MmiStatus.NotSend;
        pending.get(stageName).setStatus(status);
        this.manager.setRspTimeoutMs(MmiManager.defaultTimeoutMs);
    }

    /**
     * Calling this again overwrites the key id, data and all four command ids, and leaves
     * needsReply and isRelay true.
     */
    public final void configure(int id, byte[] keyData) {
        this.cmdId = 0xd01;
        this.respId = 0x5d;
        this.relayCmdId = 0xa01;
        this.relayRespId = 0x5b;
        this.keyId = id;
        this.keyData = keyData;
        this.needsReply = true;
        this.isRelay = true;
    }

    public final void queuePacket(BasePacket packet) {
        packet = toRelay(packet);
        queue.offer(packet);
        pending.put(stageName, packet);
    }
}
