/*
 * Requests game mode on or off. The listener receives the requested mode when the reply succeeds
 * and its opposite when it fails.
 */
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
        cmdId = 4353;
        respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // 0xa4 is sent when gameMode is true and 0xa5 when it is false; the second byte is always
        // 0x00.
        bos.write(gameMode ? 0xa4 : 0xa5);
        bos.write(0x00);
        byte[] value = bos.toByteArray();
        BasePacket packet = new BasePacket((byte) 90, cmdId, value);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int cmdId, byte[] payload, byte type, int status) {
        // Success is judged from byte 6 of the response; type is only logged.
        byte subCommandId = payload[6];
        logger.d(stageName, "MmiStageSetGameMode resp status: " + type);
        BasePacket current = pending.get(stageName);
        if (subCommandId == 0) {
            listenerManager.notifyGameModeStateChanged(gameMode);
            current.setStatus(MmiStatus.Success);
        } else {
            // On failure the listener receives the opposite of the requested mode, and the pending
            // status is not changed.
            listenerManager.notifyGameModeStateChanged(!gameMode);
        }
    }
}
