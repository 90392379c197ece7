/*
 * Sends command 3590 with payload 00 0A, then the ANC type, an optional parameter and a trailer
 * byte. The status of a reply that echoes 0x0A goes to one of two listener calls, chosen by
 * ancType. The packet is kept in pending under stageName between send and reply.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class AncOnRequest extends MmiStage {

    public byte ancType;
    public byte ancParam;
    /**
     * Both includeParam and trailer are public and read at send time, so changing them after
     * construction changes the bytes sent.
     */
    public boolean includeParam = true;
    public byte trailer = 0x01;

    public AncOnRequest(MmiManager manager, byte ancType, byte ancParam) {
        super(manager);
        this.ancType = ancType;
        this.ancParam = ancParam;
        this.cmdId = 3590;
        this.respId = 91;
    }

    @Override
    public final void sendRequest() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 0x00 0x0A type [param] trailer
        baos.write(0x00);
        baos.write(0x0A);
        baos.write(ancType);
        // With includeParam false the payload shrinks from five bytes to four, for example 00 0A
        // type 01 instead of 00 0A type param 01.
        if (includeParam) {
            baos.write(ancParam);
        }
        baos.write(trailer);
        byte[] payloadBytes = baos.toByteArray();
        BasePacket packet = new BasePacket((byte) 0x5A, cmdId, payloadBytes);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int type, byte[] cmdPacket, byte status, int index) {
        byte payloadId = cmdPacket[7];
        // A reply that does not echo 0x0A at index 7 is ignored, leaving the packet status, done
        // and result untouched.
        if (payloadId != 0x0A) {
            return;
        }
        logger.d(stageName, "MmiStageAncOn resp status: " + status);
        // Types 9, 10 and 11 report through notifyAncState, and every other type reports through
        // notifyAncTurnOn.
        if (ancType == 9 || ancType == 10 || ancType == 11) {
            listenerManager.notifyAncState(status);
        } else {
            listenerManager.notifyAncTurnOn(status);
        }
        BasePacket packet = pending.get(stageName);
        packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }
}
