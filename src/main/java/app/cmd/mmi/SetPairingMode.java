/*
 * Turns pairing mode on or off with a four-byte request under command 11398. isExpectedResp
 * accepts a reply only with respId 91, the same command, at least 10 bytes, and the mode and
 * sub-command echoed at bytes 7 to 9. onResponse reads the result byte at index 6 and marks the
 * pending packet Success and reports the mode, or marks it Error with result -1.
 */
package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.ByteUtils;

public class SetPairingMode extends MmiStage {
    public final short subCommand = 0x0003;
    public final byte mode = 0x01;
    public byte pairingMode = 0x00;

    public SetPairingMode(MmiManager mmManager, boolean enable) {
        super(mmManager);
        stageName = "MmiStageSetPairingModeState";
        pairingMode = enable ? (byte) 0x01 : (byte) 0x00;
        cmdId = 11398;
        respId = 91;
    }

    @Override
    public final void sendRequest() {
        // Low byte first, matching the order isExpectedResp checks at bytes 8 and 9.
        byte[] payload = new byte[]{
                mode,
                (byte) subCommand,        // 0x03
                (byte) (subCommand >> 8), // 0x00 (高位元組)
                pairingMode
        };
        BasePacket commandPacket = new BasePacket((byte) 90, cmdId, payload);
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "resp packet: " + ByteUtils.toHexString(data));

        BasePacket commandPacket = pending.get(stageName);

        // The result comes from byte 6 of the reply, not from the status argument.
        if (data[6] != 0x00) {
            logger.d(stageName, "status= " + ByteUtils.byteToHex(data[6]));
            commandPacket.setStatus(MmiStatus.Error);
            result = -1;
        } else {
            commandPacket.setStatus(MmiStatus.Success);
            listenerManager.notifyPairingModeState(pairingMode);
        }
    }

    @Override
    public final boolean isExpectedResp(int cmdId, int msgId, byte[] payload) {
        if (msgId != this.respId || cmdId != this.cmdId) {
            return false;
        }

        if (payload.length < 10) {
            return false;
        }

        if (payload[7] != 0x01) {
            return false;
        }

        if (payload[8] != 0x03 || payload[9] != 0x00) {
            return false;
        }

        return true;
    }
}
