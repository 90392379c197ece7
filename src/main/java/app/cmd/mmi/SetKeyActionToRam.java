package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener2.MmiManager;
import app.role.Role;
import app.status.ModeTable;
import app.registry.StatusRecord;
import app.util.bytes.ByteUtils;

/**
 * Writes the encoded list of completed records with inner op code 2570 and reports the device's
 * result per role.
 */
public class SetKeyActionToRam extends MmiCommand {
    public byte[] payload;

    public SetKeyActionToRam(MmiManager mmManager) {
        super(mmManager);
        name = "MmiStageSetKeyActionToRam";

        opCode = 2570;
        msgType = 91;
    }

    @Override
    public final void buildRequest() {
        ModeTable.setFlags(relay, DEFAULT_FLAG);
        payload = ModeTable.encodeList(StatusRecord.getCompleted());
        BasePacket commandPacket = new BasePacket((byte) 90, 2570, payload);
        queue.offer(commandPacket);
        pending.put(name, commandPacket);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int msgId) {
        logger.d(name, "MmiStageSetKeyActionToRam " + (relay ? "Relay" : "") + " resp packet: " + ByteUtils.toHexString(data));

        // check op code is correct
        if (opCode != 2570) return;

        BasePacket commandPacket = pending.get(name);

        // 根據 role 推送事件
        Role r = relay ? Role.PARTNER : Role.AGENT;
        // The status is reported even on failure; only zero marks the packet Success and the
        // command completed.
        eventSink.setKeyActionResult(r.getId(), status);

        // 根據結果更新狀態
        if (status == 0) {
            commandPacket.setStatus(MmiStatus.Success);
            completed = true;
            result = 0;
        } else {
            commandPacket.setStatus(MmiStatus.NotSend);
        }
    }
}
