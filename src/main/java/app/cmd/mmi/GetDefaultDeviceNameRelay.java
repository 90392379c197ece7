/*
 * Reads the other side's default device name by wrapping the id-plus-length request for command
 * 2560 in a relay packet via toRelay. Replies are matched on opcode 2560 rather than the outer
 * cmdId 3329; the name length sits at bytes 6 and 7 and the name starts at byte 8. Because the
 * constructor sets isRelay, the name is reported under PARTNER, then the pending packet is marked
 * Success and done and result are set.
 */
package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.role.Role;
import util.ByteUtils;

import java.util.Arrays;

public class GetDefaultDeviceNameRelay extends MmiStage {

    public short deviceNameId = -3582;

    public GetDefaultDeviceNameRelay(MmiManager mmManager) {
        super(mmManager);
        cmdId = 3329;
        respId = 93;

        relayCmdId = 2560;
        relayRespId = 91;
        isRelay = true;
    }

    @Override
    public final void sendRequest() {
        // 取得 id 的 byte array
        byte[] idb = ByteUtils.toBytes(deviceNameId);
        // 0x0064 is a read length of 100 bytes.
        byte[] lenb = ByteUtils.toBytes((short) 0x0064);

        // payload 組合： id (2 bytes) + 讀取長度 (2 bytes)
        byte[] payload = new byte[]{idb[0], idb[1], lenb[0], lenb[1]};

        BasePacket commandPacket = new BasePacket((byte) 90, 2560, payload);
        commandPacket = toRelay(commandPacket);
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "GetDefaultDeviceName " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHexString(data));

        // check op code is correct
        if (cmdId != 2560) return;
        if (data.length < 8) return;

        BasePacket commandPacket = pending.get(stageName);
        // 取得名稱長度
        short nameLen = ByteUtils.toShort(data[7], data[6]);
        logger.d(stageName, "GetDefaultDeviceName " + (isRelay ? "Relay" : "") + " resp length: " + nameLen);

        // 取出原始 bytes
        String defaultName = "";
        if (nameLen > 0) {
            // If 8 + nameLen runs past data, copyOfRange fills the rest with zero bytes.
            byte[] nameBytes = Arrays.copyOfRange(data, 8, 8 + nameLen);
            defaultName = ByteUtils.toText(nameBytes);
        }

        // 根據 role 通知 eventSink
        Role role = isRelay ? Role.PARTNER : Role.AGENT;
        listenerManager.notifyDeviceName(role.getId(), true, true, defaultName);

        // 更新 packet 狀態
        commandPacket.setStatus(MmiStatus.Success);
        done = true;
        result = 0;
    }
}
