package app.cmd.mmi;

import app.listener2.MmiManager;
import util.ByteUtils;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class SetGameModeRequest extends MmiCommand {

    public boolean gameMode;

    public SetGameModeRequest(MmiManager manager, boolean gameMode) {
        super(manager);
        this.tag = "SetGameMode";
        this.gameMode = gameMode;
        this.commandId = 4353;
        this.respOpCode = 91;
    }

    @Override
    public final void createPacket() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The first byte is 0xA4 when gameMode is true and 0xA5 when it is false. The second byte
        // is always 00.
        baos.write(gameMode ? 0xA4 : 0xA5);
        baos.write(0x00);
        byte[] payloadBytes = baos.toByteArray();
        BasePacket packet = new BasePacket((byte) 90, commandId, payloadBytes);
        commandQueue.offer(packet);
        commandMap.put(tag, packet);
    }

    @Override
    public final void onResponse(int type, byte[] cmdPacket, byte status, int index) {
        Log2.d(tag, "MmiStageGetGameMode resp packet: " + ByteUtils.bytesToHex(cmdPacket));
        if (type != commandId) {
            return;
        }
        BasePacket packet = commandMap.get(tag);
        // On failure, listeners are told the opposite of the requested value.
        if (status == 0) {
            listenerManager.notifyToggleChanged(gameMode);
        } else {
            listenerManager.notifyToggleChanged(!gameMode);
        }
        // Failure maps to Error here, not NotSend.
        packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.Error);
    }
}
