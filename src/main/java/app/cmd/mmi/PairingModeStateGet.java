package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

/**
 * Reads the pairing-mode state: the get form (first byte 0x00) of SetPairingMode's device-link
 * command 0x2C86, sub-command 0x0003. The reply echoes 00 03 00 at bytes 7 to 9; byte 10 is the
 * state.
 */
public class PairingModeStateGet extends MmiStage {
    public final short subCommand = 0x0003;

    public PairingModeStateGet(MmiManager mmManager) {
        super(mmManager);
        stageName = "MmiStageGetPairingModeState";
        cmdId = 11398;
        respId = 91;
    }

    @Override
    public final void sendRequest() {
        BasePacket commandPacket = new BasePacket((byte) 90, cmdId, new byte[]{0x00, (byte) subCommand, (byte) (subCommand >> 8)});
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "resp packet: " + ByteUtils.toHexString(data));
        if (status != 0x00 || data.length < 11) {
            pending.get(stageName).setStatus(MmiStatus.Error);
            result = -1;
            return;
        }
        pending.get(stageName).setStatus(MmiStatus.Success);
        listenerManager.notifyPairingModeState(data[10]);
    }

    @Override
    public final boolean isExpectedResp(int cmdId, int msgId, byte[] payload) {
        return msgId == respId && cmdId == this.cmdId && payload.length >= 10
                && payload[7] == 0x00 && payload[8] == (byte) subCommand && payload[9] == (byte) (subCommand >> 8);
    }
}
