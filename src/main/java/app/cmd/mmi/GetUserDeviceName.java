/*
 * Reads the user-set device name. The request carries userNameId and a read length of 100; the
 * reply holds a length at bytes 6 and 7 and the name bytes from byte 8. onResponse decodes the
 * name as UTF-8, reports it under PARTNER or AGENT depending on isRelay, marks the pending packet
 * Success and sets result to 0.
 */
package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.role.Role;
import util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class GetUserDeviceName extends MmiStage {

    /**
     * Name id sent as the first two request bytes, in the order ByteUtils.toBytes returns them.
     */
    public short userNameId = -3581;

    public GetUserDeviceName(MmiManager mmManager) {
        super(mmManager);
        cmdId = 2560;
        respId = 91;
    }

    @Override
    public final void sendRequest() {
        // 取得 id 的 byte array
        byte[] idb = ByteUtils.toBytes(userNameId);
        // 讀取長度固定為 100
        byte[] lenb = ByteUtils.toBytes((short) 0x0064);

        // payload: id (2 bytes) + 讀取長度 (2 bytes)
        byte[] payload = new byte[]{idb[0], idb[1], lenb[0], lenb[1]};

        BasePacket commandPacket = new BasePacket((byte) 90, 2560, payload);
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "GetUserDeviceName " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHexString(data));

        // check op code is correct
        if (cmdId != 2560) return;
        // Bytes 6 and 7 carry the length, so replies shorter than 8 bytes are dropped.
        if (data.length < 8) return;

        short length = ByteUtils.toShort(data[7], data[6]);
        logger.d(stageName, "GetUserDeviceName " + (isRelay ? "Relay" : "") + " resp length: " + length);

        BasePacket packet = pending.get(stageName);

        // 取出名稱並嘗試解碼
        String userName = "";
        if (length > 0) {
            // When 8 + length exceeds data.length, copyOfRange pads with zero bytes; a length of 0
            // or below keeps the empty name.
            byte[] nameBytes = Arrays.copyOfRange(data, 8, 8 + length);
            try {
                userName = new String(nameBytes, StandardCharsets.UTF_8);
            } catch (Exception ex) {
                logger.e(ex);
                userName = ByteUtils.toText(nameBytes);
            }
        }

        // 通知 eventSink
        Role role = isRelay ? Role.PARTNER : Role.AGENT;
        // The third argument is false here, where the default-name stages pass true.
        listenerManager.notifyDeviceName(role.getId(), true, false, userName);

        // 最後將 packet 狀態設為 Success
        packet.setStatus(MmiStatus.Success);
        result = 0;
    }
}
