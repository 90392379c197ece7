/*
 * Sends command 4353 with a two-byte payload that selects game mode on or off. A reply of the same
 * type reports a resulting mode to notifyGameModeStateChanged and sets the stored packet's status.
 * Replies of another type are logged and ignored.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import util.ByteUtils;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class SetGameModeRequest extends MmiStage {

    public boolean gameMode;

    public SetGameModeRequest(MmiManager manager, boolean gameMode) {
        super(manager);
        this.stageName = "SetGameMode";
        this.gameMode = gameMode;
        this.cmdId = 4353;
        this.respId = 91;
    }

    @Override
    public final void sendRequest() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 0xA4 requests game mode on and 0xA5 requests it off, each followed by 00.
        baos.write(gameMode ? 0xA4 : 0xA5);
        baos.write(0x00);
        byte[] payloadBytes = baos.toByteArray();
        BasePacket packet = new BasePacket((byte) 90, cmdId, payloadBytes);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int type, byte[] cmdPacket, byte status, int index) {
        logger.d(stageName, "MmiStageGetGameMode resp packet: " + ByteUtils.bytesToHex(cmdPacket));
        if (type != cmdId) {
            return;
        }
        BasePacket packet = pending.get(stageName);
        // On a nonzero status the listener is told !gameMode. For example, a failed request to
        // enable reports false.
        if (status == 0) {
            listenerManager.notifyGameModeStateChanged(gameMode);
        } else {
            listenerManager.notifyGameModeStateChanged(!gameMode);
        }
        // A failed reply marks the packet Error, not the NotSend used by the other stages.
        packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.Error);
    }
}
