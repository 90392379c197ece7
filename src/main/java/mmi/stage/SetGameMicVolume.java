/*
 * Sends a one-byte volume under opcode 12 and reports it through notifyStateChange once the device
 * accepts it. buildPacket queues the packet and stores it under tag. onResponse checks the command
 * id, the reply length and the echoed opcode before reading the result code in byte 6.
 */
package mmi.stage;

import mmi.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetGameMicVolume extends MmiStageCommand {
    public final short opcode = 12;

    public SetGameMicVolume(MmiManager mmiManager, int volume) {
        super(mmiManager);
        tag = "MmiStageSetGameMicVolume";
        // volume is declared at the bottom of the class but is assigned here. A value of 200 is
        // held as -56 and still goes out as 0xC8.
        this.volume = (byte) (volume & 0xff);
        commandId = 11394;
        type = 91;
    }

    @Override
    public void buildPacket() {
        // With opcode 12 the payload is 0C 00 followed by the volume byte.
        byte[] commandData = new byte[]{
                (byte) (opcode & 0xff),
                (byte) ((opcode >> 8) & 0xff),
                volume,
        };

        BasePacket commandPacket = new BasePacket(
                (byte) 90,
                commandId,
                commandData);

        pendingQueue.offer(commandPacket);
        packets.put(tag, commandPacket);
    }

    @Override
    public void onResponse(int id, byte[] params, byte status, int type) {
        log.d(tag, "resp packet: " + ByteUtils.bytesToHex(params));
        BasePacket packet = packets.get(tag);

        do {
            if (id != commandId || params.length < 9 || params[7] != (byte) (opcode & 0xff)
                    || params[8] != (byte) ((opcode >> 8) & 0xff)) {
                break;
            }

            // A nonzero result code gives Error and result -1 and leaves ok unchanged.
            if (params[6] != 0) {
                log.d(tag, "status= " + ByteUtils.byteToHex(params[6]));
                packet.setStatus(MmiStatus.Error);
                result = -1;
            } else {
                packet.setStatus(MmiStatus.Success);
                statusQueue.notifyStateChange(volume);
            }

            return;
        } while (false);

        // A reply that is short or mismatched lands here, marking NotSend, clearing ok and setting
        // result to -1.
        packet.setStatus(MmiStatus.NotSend);
        ok = false;
        result = -1;
    }

    public byte volume;
}
