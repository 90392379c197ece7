/*
 * Sends the key-action table to the other side. The payload is encoded the same way as for direct
 * command 2570, then wrapped by toRelay and queued under relay command 3329. Replies are matched
 * on the inner opcode 2570. The status reaches the listener under PARTNER, since isRelay is set,
 * and chooses between Success, with done and result set, and NotSend.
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

public class SetKeyActionToRamRelay extends MmiStage {
    public byte[] payload;

    public SetKeyActionToRamRelay(MmiManager mmManager) {
        super(mmManager);
        stageName = "MmiStageSetKeyActionToRamRelay";

        cmdId = 3329;
        respId = 93;

        relayCmdId = 2570;
        relayRespId = 91;
        isRelay = true;
    }

    @Override
    public final void sendRequest() {
        // isRelay is true here, so setFlags receives true.
        ModeTable.setFlags(isRelay, DEFAULT_FLAG);
        payload = ModeTable.encodeList(StatusRecord.getCompleted());
        BasePacket commandPacket = new BasePacket((byte) 90, 2570, payload);
        commandPacket = toRelay(commandPacket);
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
