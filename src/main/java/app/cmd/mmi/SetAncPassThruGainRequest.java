/*
 * Sets a gain value with command 3590. The payload is 00 0F, the gain as two bytes, then gainFlag,
 * which is fixed at 0x01 by the constructor. The reply must echo the command and sub-id, and the
 * gain it echoes is forwarded to notifySetAncPassThruGain.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class SetAncPassThruGainRequest extends MmiStage {

    public short gainValue;
    public byte gainFlag;

    public SetAncPassThruGainRequest(MmiManager manager, short gainValue) {
        super(manager);
        this.gainFlag = 0x01;
        this.gainValue = gainValue;
        this.cmdId = 3590;
        this.respId = 91;
    }

    @Override
    public final void sendRequest() {
        // The payload is five bytes: 00 0F, then the first two bytes from shortToBytes(gainValue)
        // at indices 2 and 3, then gainFlag at index 4.
        byte[] payloadBytes = new byte[5];
        payloadBytes[0] = 0x00;
        payloadBytes[1] = 0x0F;
        byte[] bytes = ByteUtils.shortToBytes(gainValue);
        System.arraycopy(bytes, 0, payloadBytes, 2, 2);
        payloadBytes[payloadBytes.length - 1] = gainFlag;
        BasePacket packet = new BasePacket((byte) 0x5A, cmdId, payloadBytes);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int type, byte[] cmdPacket, byte status, int index) {
        logger.d(stageName, "MmiStageSetAncPassThruGain resp packet: " + ByteUtils.bytesToHex(cmdPacket));
        BasePacket packet = pending.get(stageName);
        // The reply is accepted only if its type is cmdId and its bytes 6 and 7 are 00 0F.
        // Anything else fails the stage with result -1 and NotSend.
        if (!(type == cmdId  && cmdPacket[6] == 0x00 && cmdPacket[7] == 0x0F)) {
            done = false;
            result = -1;
            packet.setStatus(MmiStatus.NotSend);
            return;
        }
        // The value reported comes from the reply's bytes 9 and 8, not from the requested
        // gainValue.
        short value = ByteUtils.bytesToShort(cmdPacket[9], cmdPacket[8]);
        listenerManager.notifySetAncPassThruGain(value);
        packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }
}
