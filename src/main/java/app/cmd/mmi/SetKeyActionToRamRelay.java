package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener2.MmiManager;
import app.role.Role;
import app.status.ModeTable;
import app.registry.StatusRecord;
import app.util.bytes.ByteUtils;

/**
 * Same request as SetKeyActionToRam, sent through the relay: outer op code 3329 and message type
 * 93 carry the inner 2570/91 request.
 */
public class SetKeyActionToRamRelay extends MmiCommand {
    public byte[] payload;

    public SetKeyActionToRamRelay(MmiManager mmManager) {
        super(mmManager);
        name = "MmiStageSetKeyActionToRamRelay";

        opCode = 3329;
        msgType = 93;

        relayOpCode = 2570;
        relayMsgType = 91;
        relay = true;
    }

    @Override
    public final void buildRequest() {
        ModeTable.setFlags(relay, DEFAULT_FLAG);
        payload = ModeTable.encodeList(StatusRecord.getCompleted());
        BasePacket commandPacket = new BasePacket((byte) 90, 2570, payload);
        // pending keeps the packet returned by toRelay, so the status set in onResponse applies to
        // that packet.
        commandPacket = toRelay(commandPacket);
        queue.offer(commandPacket);
        pending.put(name, commandPacket);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int msgId) {
        logger.d(name, "MmiStageSetKeyActionToRam " + (relay ? "Relay" : "") + " resp packet: " + ByteUtils.toHexString(data));

        // check op code is correct
        if (opCode != 2570) return;

        // The check above is against the inner op code 2570, not the outer 3329 held in opCode.
        BasePacket commandPacket = pending.get(name);

        // 根據 role 推送事件
        Role r = relay ? Role.PARTNER : Role.AGENT;
        // relay is set true in the constructor, so this reports under PARTNER.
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
