package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.role.Role;

/**
 * Sends the VA index after the fixed bytes 0xEA 0xF2 and reports the device status per role.
 */
public class SetVaIndex extends MmiStage {
    public byte vaIndex;

    public SetVaIndex(MmiManager mmManager, byte vaIndex) {
        super(mmManager);
        this.vaIndex = vaIndex;
        cmdId = 2561;
        respId = 91;
    }

    @Override
    public final void sendRequest() {
        byte[] payload = new byte[]{
                (byte) 0xEA,   // 固定標頭 0xEA
                (byte) 0xF2,   // 固定標識 0xF2
                vaIndex        // 使用者設定的 VA Index
        };
        BasePacket commandPacket = new BasePacket((byte) 90, cmdId, payload);
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        // There is no op code check. A nonzero status fails the command, and the status also
        // reaches the event sink.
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
