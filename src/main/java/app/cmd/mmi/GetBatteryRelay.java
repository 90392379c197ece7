/*
 * Reads the other side's battery level by wrapping a one-byte request in a relay packet and
 * reporting the level byte of a successful reply. sendRequest queues the wrapped packet and stores
 * it in pending under stageName; onResponse looks it up there and marks it NotSend on a nonzero
 * status, or Success after passing role and level to the listener.
 */
package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.role.Role;

import java.util.Locale;

/**
 * 取得對端電量資訊命令，透過 relay 機制發送與回覆。
 */
public class GetBatteryRelay extends MmiStage {
    /**
     * Role id sent along with the battery report; it starts as the PARTNER id.
     */
    public byte role = Role.PARTNER.getId();

    public GetBatteryRelay(MmiManager mmManager) {
        super(mmManager);

        stageName = "GetBatteryRelay";

        cmdId = 3329;
        respId = 93;

        relayCmdId = 3286;
        relayRespId = 93;
        isRelay = true;
    }

    @Override
    public final void sendRequest() {
        byte[] payload = new byte[]{0x00};
        BasePacket commandPacket = new BasePacket((byte) 90, relayCmdId, payload);
        commandPacket = toRelay(commandPacket);
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "resp status: " + status);

        BasePacket commandPacket = pending.get(stageName);
        // Without a pending packet the reply is dropped, leaving done and result unchanged.
        if (commandPacket == null) return;

        if (status != 0) {
            commandPacket.setStatus(MmiStatus.NotSend);
            return;
        }

        // 解析 payload 中的電量
        byte power = data[8];
        logger.d(stageName, String.format(Locale.US, "agentOrClient: %d, batteryStatus: %d", role, power));
        done = true;
        result = 0;
        commandPacket.setStatus(MmiStatus.Success);

        listenerManager.notifyBattery(role, power);
    }
}
