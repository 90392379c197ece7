/*
 * Reads the default device name. The request carries deviceNameId and a read length of 100; the
 * reply holds a name length at bytes 6 and 7 and the name from byte 8. onResponse turns those
 * bytes into text and reports it under PARTNER when isRelay is set, otherwise AGENT, then marks
 * the pending packet Success and sets done and result.
 */
package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.role.Role;
import util.ByteUtils;

import java.util.Arrays;

public class GetDefaultDeviceName extends MmiStage {

    public short deviceNameId = -3582;

    public GetDefaultDeviceName(MmiManager mmManager) {
        super(mmManager);
        cmdId = 2560;
        respId = 91;
    }

    @Override
    public final void sendRequest() {
        // 取得 id 的 byte array
        byte[] idb = ByteUtils.toBytes(deviceNameId);
        byte[] lenb = ByteUtils.toBytes((short) 0x0064);

        // payload 組合： id (2 bytes) + 讀取長度 (2 bytes)
        byte[] payload = new byte[]{idb[0], idb[1], lenb[0], lenb[1]};

        BasePacket commandPacket = new BasePacket((byte) 90, 2560, payload);
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "GetDefaultDeviceName " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHexString(data));

        // check op code is correct
        if (cmdId != 2560) return;
        // Bytes 6 and 7 hold the name length, so shorter replies are dropped before they are read.
        if (data.length < 8) return;

        BasePacket commandPacket = pending.get(stageName);
        // 取得名稱長度
        short nameLen = ByteUtils.toShort(data[7], data[6]);
        logger.d(stageName, "GetDefaultDeviceName " + (isRelay ? "Relay" : "") + " resp length: " + nameLen);

        // 取出原始 bytes
        String defaultName = "";
        if (nameLen > 0) {
            // When 8 + nameLen exceeds data.length, copyOfRange pads the copy with zero bytes; a
            // zero or negative length leaves the name empty.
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
