package mmi.stage2;

import lorvevel.mmi.MmiStageManager;
import app.role.Role;
import app.util.ByteUtils;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 * Relays the LE Audio broadcast code to the partner, wrapping the inner command in a relay
 * command.
 */
public class LeAudioBroadcastCodeRelayStage extends MmiStage2 {
    public byte[] payload;
    public Role role;

    /**
     * 用于Partner侧写入Leaudio广播加密码
     */
    public LeAudioBroadcastCodeRelayStage(MmiStageManager mmiStageManager, byte[] payload) {
        super(mmiStageManager);
        this.raceId = 3329;
        this.raceType = 93;
        this.relayRaceId = 8713;
        this.relayRaceType = 91;
        this.isRelay = true;
        this.tag = "MmiStageSetLeAudioBroadcastCodeRelay";
        this.role = Role.PARTNER;

        this.payload = payload;
    }

    @Override
    public final void buildCmd() {
        byte[] payloadLen = payload;
        // toByteArray gives the packet its own copy of payload. A null payload throws here.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (byte b : payloadLen) {
            byteArrayOutputStream.write(b);
        }
        byte[] finalByteArray = byteArrayOutputStream.toByteArray();
        BasePacket cmd = new BasePacket((byte) 90, relayRaceId, finalByteArray);
        cmd = createRelayCmd(cmd);
        cmdQueue.offer(cmd);
        cmdMap.put(tag, cmd);
    }

    @Override
    public final void parseResp(int respType, byte[] resp, byte status, int raceType) {
        mmi.packet.BasePacket commandPacket;
        // Reads bytes 2-3, so resp must hold at least 4 bytes. The value is only logged.
        short respLength = ByteUtils.bytesToShort(resp[3], resp[2]);
        logger.d(tag, "resp length: " + respLength);
        commandPacket = cmdMap.get(tag);
        if (status == 0) {
            this.isRespSuccess = true;
            statusCode = 0;
            commandPacket.setStatus(MmiStatus.Success);
            // The manager is notified only on success; a failure status sends no callback.
            manager.notifySetLeAudioBroadcastCode(role, status);
        } else {
            this.isRespSuccess = false;
            statusCode = -1;
            commandPacket.setStatus(MmiStatus.NotSend);
        }
    }
}
