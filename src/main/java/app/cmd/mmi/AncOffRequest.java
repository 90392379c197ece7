/*
 * Sends command 3590 with the fixed payload 00 0B 01, then passes the status of a matching reply
 * to notifyAncTurnOff. sendRequest stores the packet in pending under stageName, and onResponse
 * fetches it from there, so a reply is handled only after a send.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class AncOffRequest extends MmiStage {

    public AncOffRequest(MmiManager manager) {
        super(manager);
        this.cmdId = 3590;
        this.respId = 91;
    }

    @Override
    public final void sendRequest() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x00);
        baos.write(0x0B);
        baos.write(0x01);
        byte[] payloadBytes = baos.toByteArray();
        BasePacket packet = new BasePacket((byte) 0x5A, cmdId, payloadBytes);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int type, byte[] cmdPacket, byte status, int index) {
        byte payloadId = cmdPacket[7];
        BasePacket packet = pending.get(stageName);
        // A reply whose byte at index 7 is not 0x0B, the second byte sent, fails the stage: done
        // is false, result is -1 and the packet is NotSend.
        if (payloadId != 0x0B) {
            done = false;
            result = -1;
            packet.setStatus(MmiStatus.NotSend);
            return;
        }
        logger.d(stageName, "MmiStageAncOff resp status: " + status);
        listenerManager.notifyAncTurnOff(status);
        // On a matching reply, done and result are left unchanged; only the packet status follows
        // the reply status.
        packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }
}
