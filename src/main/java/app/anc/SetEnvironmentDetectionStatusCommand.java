/*
 * Sets a detection switch with command 0xe17 and a two-byte payload: type 3, then 1 to enable or 0
 * to disable. A reply is accepted when it is at least 9 bytes long and echoes the type at byte 7.
 * Byte 6 of the reply and a value byte are then passed to listeners.
 */
package app.anc;

import lorvevel.anc.AncManager;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class SetEnvironmentDetectionStatusCommand extends AncStageCommand {
    public int environmentType;
    public int environmentValue;

    public SetEnvironmentDetectionStatusCommand(AncManager ancManager, boolean enable) {
        super(ancManager);
        tag = "AncStageSetEnvironmentDetectionStatus";
        commandId = 0xe17;
        packetType = 91;
        environmentType = 0x03;
        environmentValue = enable?0x01:0x00;
    }

    @Override
    public final void queuePacket() {
        byte[] data = {(byte) environmentType, (byte) environmentValue};
        BasePacket clone = new BasePacket((byte) 0x5a, commandId, data);
        commandQueue.offer(clone);
        packets.put(tag, clone);
    }

    @Override
    public final void onResponse(int id, byte[] data, byte statusCode, int type) {
        logger.d(tag, "resp packet: " + ByteUtils.toHexString(data));
        BasePacket original = packets.get(tag);
        if(id != commandId ||
                data.length < 9 ||
                data[7] != environmentType) {
            this.success = false;
            result = -1;
            original.setStatus(MmiStatus.NotSend);
            return;
        }
        original.setStatus(MmiStatus.Success);
        this.success = true;
        result = 0;

        // With statusCode 0, the value this command requested is reported. With any other code,
        // the device's own value at byte 8 is reported instead.
        if(statusCode == 0)
            listenerManager.notifyEnvironmentDetectionStatus(data[6], (byte) environmentValue);
        else
            listenerManager.notifyEnvironmentDetectionStatus(data[6], data[8]);
    }
}
