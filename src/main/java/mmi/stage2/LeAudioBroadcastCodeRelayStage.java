/*
 * Sends the caller's broadcast code bytes to the partner, wrapped by wrapRelay as a relay command.
 * It reports success to the listeners with the partner role.
 */
package mmi.stage2;

import util.Log2;
import lorvevel.mmi.MmiStageManager;
import app.role.Role;
import util.ByteUtils;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class LeAudioBroadcastCodeRelayStage extends MmiStage2 {
    /**
     * Sent as the body of the inner command exactly as given.
     */
    public byte[] payload;
    /**
     * Fixed to PARTNER and reported to the listeners on success.
     */
    public Role role;

    /**
     * 用于Partner侧写入Leaudio广播加密码
     */
    public LeAudioBroadcastCodeRelayStage(MmiStageManager mmiStageManager, byte[] payload) {
        super(mmiStageManager);
        this.cmdId = 3329;
        this.ackId = 93;
        this.innerCmdId = 8713;
        this.innerAckId = 91;
        this.isRelay = true;
        this.name = "MmiStageSetLeAudioBroadcastCodeRelay";
        this.role = Role.PARTNER;

        this.payload = payload;
    }

    @Override
    public final void start() {
        // Copies the payload byte by byte into a new array with the same contents.
        byte[] payloadLen = payload;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (byte b : payloadLen) {
            byteArrayOutputStream.write(b);
        }
        byte[] finalByteArray = byteArrayOutputStream.toByteArray();
        BasePacket cmd = new BasePacket((byte) 90, innerCmdId, finalByteArray);
        // The inner packet carries innerCmdId. The outer cmdId is applied when wrapRelay wraps it.
        cmd = wrapRelay(cmd);
        queue.offer(cmd);
        packets.put(name, cmd);
    }

    @Override
    public final void onResponse(int respType, byte[] resp, byte status, int raceType) {
        BasePacket commandPacket;
        // The length is only logged, but reading it requires at least 4 response bytes.
        short respLength = ByteUtils.bytesToShort(resp[3], resp[2]);
        Log2.d(name, "resp length: " + respLength);
        commandPacket = packets.get(name);
        // Success depends only on status. respType and raceType are not checked.
        if (status == 0) {
            this.success = true;
            resultCode = 0;
            commandPacket.setStatus(MmiStatus.Success);
            // Listeners are notified only on success; a failure status sends no callback.
            listenerMgr.notifyDeviceUpdate(role, status);
        } else {
            this.success = false;
            resultCode = -1;
            commandPacket.setStatus(MmiStatus.NotSend);
        }
    }
}
