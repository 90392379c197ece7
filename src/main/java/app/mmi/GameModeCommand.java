package app.mmi;

import app.listener.MmiManager;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class GameModeCommand extends MmiStage {
    public boolean gameMode;

    public GameModeCommand(MmiManager manager, boolean gameMode) {
        super(manager);
        this.gameMode = gameMode;
        commandId = 4353;
        requestType = 0x5b;
    }

    @Override
    public final void queueCommand() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // 0xA4 when gameMode is true, 0xA5 otherwise, always followed by 0x00.
        bos.write(gameMode ? 0xa4 : 0xa5);
        bos.write(0x00);
        byte[] value = bos.toByteArray();
        BasePacket packet = new BasePacket((byte) 90, commandId, value);
        queue.offer(packet);
        stageMap.put(stageName, packet);
    }

    @Override
    public final void onResponse(int commandId, byte[] payload, byte type, int status) {
        byte subCommandId = payload[6];
        logger.d(stageName, "MmiStageSetGameMode resp status: " + type);
        BasePacket current = stageMap.get(stageName);
        // Byte 6 zero confirms the requested mode. Otherwise the opposite mode is reported and the
        // packet status is left unchanged.
        if (subCommandId == 0) {
            callback.updateGameMode(gameMode);
            current.setStatus(MmiStatus.Success);
        } else {
            callback.updateGameMode(!gameMode);
        }
    }
}
