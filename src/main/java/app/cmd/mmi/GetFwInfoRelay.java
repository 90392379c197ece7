/*
 * Requests firmware information from the other side through a relay and reports it as holdId and
 * executeId for the given role. sendRequest builds the same length-prefixed payload as the direct
 * request under inner command 7177. enqueue wraps it with toRelay before queuing it and storing it
 * in pending under stageName. onResponse rejects a nonzero status (NotSend) or a short or
 * inconsistent reply (Error), copies the info bytes from index 10, and parseFwInfo decodes them.
 */
package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.role.Role;
import util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetFwInfoRelay extends MmiStage {
    public Role role;
    public byte[] request = new byte[]{(byte) 0xFF};

    public GetFwInfoRelay(MmiManager mmManager, Role role) {
        super(mmManager);
        stageName = "00_GetFwInfoRelay";

        cmdId = 3329;
        respId = 93;

        // Inner firmware-info command carried inside relay command 3329.
        relayCmdId = 7177;
        relayRespId = 93;
        isRelay = true;

        this.role = role;
    }

    @Override
    public final void sendRequest() {
        // 組裝 payload
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(request.length);
        try {
            baos.write(request);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] payload = baos.toByteArray();

        BasePacket commandPacket = new BasePacket((byte) 90, 7177);
        commandPacket.setPayload(payload);
        enqueue(commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "resp status: " + status);

        BasePacket commandPacket = pending.get(stageName);

        if (status != 0) {
            commandPacket.setStatus(MmiStatus.NotSend);
            return;
        }

        // Index 9 holds the info length, so fewer than 10 bytes cannot carry it.
        if (data.length < 10) {
            commandPacket.setStatus(MmiStatus.Error);
            return;
        }

        byte fwType = data[7];
        byte payloadLen = data[9];

        // A length byte of 0x80 or above reads negative and fails here; otherwise it must fit
        // after index 10, e.g. 59 bytes of data allow at most 49.
        if (payloadLen < 0 || payloadLen > data.length - 10) {
            commandPacket.setStatus(MmiStatus.Error);
            return;
        }

        byte[] fwInfo = new byte[payloadLen];
        System.arraycopy(data, 10, fwInfo, 0, payloadLen);

        parseFwInfo(fwInfo);
    }

    public final void parseFwInfo(final byte[] data) {
        String holdId = "";
        String executeId = "";
        // Fields: bytes 0-5, 6-8, then 20-byte version fields at 9-28 and 29-48, each turned into
        // hex text with spaces removed and back to ASCII.
        if (data.length >= 49) {
            byte[] holdId_byte = new byte[6];
            System.arraycopy(data, 0, holdId_byte, 0, 6);

            byte[] fotaStatus = new byte[3];
            System.arraycopy(data, 6, fotaStatus, 0, 3);

            byte[] ramVersionB = new byte[20];
            System.arraycopy(data, 9, ramVersionB, 0, 20);

            byte[] romVersionB = new byte[20];
            System.arraycopy(data, 29, romVersionB, 0, 20);

            // 組 holdId 字串並去除空格
            holdId = ByteUtils.hexToAscii(ByteUtils.toHexString(ramVersionB).replace(" ", ""));
            executeId = ByteUtils.hexToAscii(ByteUtils.toHexString(romVersionB).replace(" ", ""));

            // 合併 holdId_byte 位元組（結果未使用）
            ByteUtils.combineBytes(holdId_byte[3], holdId_byte[2]);
            ByteUtils.combineBytes(holdId_byte[5], holdId_byte[4]);
        } else {
            // 短 payload：整段轉為 executeId
            // Short info becomes executeId whole, and holdId stays empty.
            executeId = ByteUtils.hexToAscii(ByteUtils.toHexString(data).replace(" ", ""));

        }

        // 呼叫事件通知
        listenerManager.notifyFwInfo(role, holdId, executeId);
    }

    public final void enqueue(BasePacket commandPacket) {
        // Wrapping here means the pending entry holds the relay packet that onResponse later
        // updates.
        commandPacket = toRelay(commandPacket);
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }
}
