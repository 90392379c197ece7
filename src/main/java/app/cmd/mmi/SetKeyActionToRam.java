/*
 * Sends the key-action table to the device. sendRequest sets ModeTable's flags, encodes the
 * completed records from StatusRecord into payload and queues it under command 2570. onResponse
 * ignores replies with another opcode and reports the status to the listener in every other case.
 * It marks the pending packet Success, with done and result set, on status 0, and NotSend
 * otherwise.
 */
package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.role.Role;
import app.status.ModeTable;
import app.registry.StatusRecord;
import util.ByteUtils;

public class SetKeyActionToRam extends MmiStage {
    /**
     * Keeps the last encoded table after sendRequest returns, since it is a field rather than a
     * local.
     */
    public byte[] payload;

    public SetKeyActionToRam(MmiManager mmManager) {
        super(mmManager);
        stageName = "MmiStageSetKeyActionToRam";

        cmdId = 2570;
        respId = 91;
    }

    @Override
    public final void sendRequest() {
        ModeTable.setFlags(isRelay, DEFAULT_FLAG);
        payload = ModeTable.encodeList(StatusRecord.getCompleted());
        BasePacket commandPacket = new BasePacket((byte) 90, 2570, payload);
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "MmiStageSetKeyActionToRam " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHexString(data));

        // check op code is correct
        if (cmdId != 2570) return;

        BasePacket commandPacket = pending.get(stageName);

        // 根據 role 推送事件
        Role role = isRelay ? Role.PARTNER : Role.AGENT;
        listenerManager.notifySetKeyMap(role.getId(), status);

        // 根據結果更新狀態
        if (status == 0) {
            commandPacket.setStatus(MmiStatus.Success);
            done = true;
            result = 0;
        } else {
            commandPacket.setStatus(MmiStatus.NotSend);
        }
    }
}
