package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener2.MmiManager;
import app.role.Role;
import app.util.bytes.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class GetUserDeviceNameRelay extends MmiCommand {

    public short userNameId = -3581;

    public GetUserDeviceNameRelay(MmiManager mmManager) {
        super(mmManager);
        opCode = 3329;
        msgType = 93;

        relayOpCode = 2560;
        relayMsgType = 91;
        relay = true;
    }

    @Override
    public final void buildRequest() {
        // 取得 id 的 byte array
        byte[] idb = ByteUtils.toBytes(userNameId);
        // 讀取長度固定為 100
        byte[] lenb = ByteUtils.toBytes((short) 0x0064);

        // payload: id (2 bytes) + 讀取長度 (2 bytes)
        byte[] payload = new byte[]{idb[0], idb[1], lenb[0], lenb[1]};

        BasePacket commandPacket = new BasePacket((byte) 90, 2560, payload);
        commandPacket = toRelay(commandPacket);
        queue.offer(commandPacket);
        pending.put(name, commandPacket);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int msgId) {
        logger.d(name, "GetUserDeviceName " + (relay ? "Relay" : "") + " resp packet: " + ByteUtils.toHexString(data));

        // check op code is correct
        if (opCode != 2560) return;
        if (data.length < 8) return;

        short length = ByteUtils.toShort(data[7], data[6]);
        logger.d(name, "GetUserDeviceName " + (relay ? "Relay" : "") + " resp length: " + length);

        BasePacket packet = pending.get(name);

        // 取出名稱並嘗試解碼
        String userName = "";
        if (length > 0) {
            byte[] nameBytes = Arrays.copyOfRange(data, 8, 8 + length);
            try {
                userName = new String(nameBytes, StandardCharsets.UTF_8);
            } catch (Exception ex) {
                logger.e(ex);
                userName = ByteUtils.bytesToString(nameBytes);
            }
        }

        // 通知 eventSink
        Role r = relay ? Role.PARTNER : Role.AGENT;
        eventSink.setDeviceName(r.getId(), true, false, userName);

        // 最後將 packet 狀態設為 Success
        packet.setStatus(MmiStatus.Success);
        result = 0;
    }
}
