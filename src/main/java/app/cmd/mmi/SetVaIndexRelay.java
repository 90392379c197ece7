/*
 * Sets the VA index on the other side. The three-byte payload 0xEA, 0xF2, vaIndex goes under inner
 * command 2561, is wrapped by toRelay, and is queued and stored in pending under stageName.
 * onResponse reports the status to the listener and marks the pending packet Success on zero. It
 * sets done to true and passes the raw status on as the result.
 */
package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.role.Role;

public class SetVaIndexRelay extends MmiStage {
    public byte vaIndex;

    public SetVaIndexRelay(MmiManager mmManager, byte vaIndex) {
        super(mmManager);

        cmdId = 3329;
        respId = 93;

        this.vaIndex = vaIndex;

        relayCmdId = 2561;
        relayRespId = 91;
        isRelay = true;
    }

    @Override
    public final void sendRequest() {
        byte[] payload = new byte[]{
                (byte) 0xEA,        // 固定標頭 0xEA
                (byte) 0xF2,        // 固定標識 0xF2
                vaIndex             // 使用者設定的 VA Index
        };
        BasePacket commandPacket = new BasePacket((byte) 90, relayCmdId, payload);
        commandPacket = toRelay(commandPacket);
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        // relay is true from the constructor, so the status is reported under PARTNER. A nonzero
        // status fails the command.
        logger.d(stageName, "MmiStageSetVaIndex " + (isRelay ? "Relay" : "") + " resp status: " + status);

        // 回報給 EventSink
        Role role = isRelay ? Role.PARTNER : Role.AGENT;
        listenerManager.notifySetVaIndex(role.getId(), status);
        if (status == 0) {
            pending.get(stageName).setStatus(MmiStatus.Success);
        }
        done = true;
        result = status;
    }
}
