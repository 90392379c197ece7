/*
 * Sets the status through one of two command ids and payload layouts, both chosen by commandType.
 * Type 12 sends a four-byte payload on 0xe26. Every other type sends a fifteen-byte payload on
 * 0xe06, filled with flag, subType and the options. onResponse applies a matching length and echo
 * check for each layout. On success it reports an AncStatus built from the values given to the
 * constructor, not from the reply.
 */
package app.anc;

import lorvevel.anc.AncManager;
import util.ByteUtils;
import lorvevel.data.AncStatus;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class SetFullAdaptiveAncStatusCommand extends AncStageCommand {
    /**
     * These defaults are always overwritten by the constructor.
     */
    public byte flag = 1;
    public byte commandType = 0;
    public byte subType = 1;
    public byte option1 = 0;
    public byte option2 = 0;
    public byte option3 = 0;
    public byte option4 = 0;
    public byte option5 = 0;

    public SetFullAdaptiveAncStatusCommand(AncManager ancManager, byte flag, byte commandType, byte subType,
                                           byte option1, byte option2, byte option3, byte option4, byte option5) {
        super(ancManager);
        tag = "AncStageSetFullAdaptiveAncStatus";
        // 0x0c is 12, the same value that queuePacket and onResponse test.
        commandId = ((commandType == 0x0c)?0xe26:0xe06);
        packetType = 91;
        this.flag = flag;
        this.commandType = commandType;
        this.subType = subType;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.option5 = option5;
    }

    @Override
    public final void queuePacket() {
        BasePacket clone;
        // Type 12 sends only {0, 12, 0, 0}, so flag, subType and the options are not sent.
        if (commandType == 12) {
            byte[] data = {0x00, commandType, 0x00, 0x00};
            clone = new BasePacket((byte) 0x5a, commandId, data);
        }
        else {
            // The fixed layout puts flag at index 2, subType at 4 and commandType at 6. Index 7
            // and indices 9 to 11 are filled per type below, and the rest stay zero.
            byte[] data = {0x00, 0x0a, flag, 0x05, subType, 0x00, commandType, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            // Type 10 places option1 at 7, option3 at 9 and option2 at 10. Type 11 places only
            // option4 at 7. Any other type leaves those bytes zero.
            if (commandType == 10) {
                data[7] = option1;
                data[9] = option3;
                data[10] = option2;
            } else if (commandType == 11) {
                data[7] = option4;
            }
            // option5 goes to index 11 for every type except 12.
            data[11] = option5;
            clone = new BasePacket((byte) 0x5a, commandId, data);
        }
        commandQueue.offer(clone);
        packets.put(tag, clone);
    }

    @Override
    public final void onResponse(int id, byte[] data, byte statusCode, int type) {
        logger.d(tag, "resp packet: " + ByteUtils.toHexString(data));
        BasePacket original = packets.get(tag);
        // A type 12 reply must be at least 9 bytes long with the type echoed at byte 7. Other
        // types need at least 13 bytes with the type echoed at byte 12. Both require 0 at byte 6.
        if(this.commandType == 12) {
            if (id != commandId ||
                    data.length < 9 ||
                    data[6] != 0x00 ||
                    data[7] != commandType) {
                this.success = false;
                result = -1;
                original.setStatus(MmiStatus.NotSend);
                return;
            }
        }
        else {
            if (id != commandId ||
                    data.length < 13 ||
                    data[6] != 0x00 ||
                    data[12] != commandType) {
                this.success = false;
                result = -1;
                original.setStatus(MmiStatus.NotSend);
                return;
            }
        }
        // The status reflects what was requested, not what the device returned. option4 is not
        // part of it.
        AncStatus status = new AncStatus(commandType, option1, option2, option3, option5);
        original.setStatus(MmiStatus.Success);
        this.success = true;
        result = 0;

        listenerManager.notifyFullAdaptiveAncStatus(data[6], status);
    }
}
