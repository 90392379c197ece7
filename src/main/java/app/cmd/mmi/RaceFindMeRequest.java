/*
 * Sends command 11265 whose payload is exactly the three constructor bytes, in order. On a reply
 * the stored packet is fetched from pending by stageName, and its status is set from the reply
 * status alone. No byte of the reply is inspected, and done and result are never changed here.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class RaceFindMeRequest extends MmiStage {

    public byte firstByte, secondByte, thirdByte;

    public RaceFindMeRequest(MmiManager manager, byte firstByte, byte secondByte, byte thirdByte) {
        super(manager);
        this.cmdId = 11265;
        this.respId = 91;
        this.firstByte = firstByte;
        this.secondByte = secondByte;
        this.thirdByte = thirdByte;
    }

    @Override
    public final void sendRequest() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(firstByte);
        baos.write(secondByte);
        baos.write(thirdByte);
        byte[] bytes = baos.toByteArray();
        BasePacket packet = new BasePacket((byte) 0x5A, cmdId, bytes);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int type, byte[] cmdPacket, byte status, int index) {
        logger.d(stageName, "RACE_FIND_ME resp status: " + status);
        BasePacket packet = pending.get(stageName);
        // Status 0 maps to Success; any other value maps to NotSend.
        packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }
}
