package app.cmd.mmi;

import app.listener2.MmiManager;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 * Sends three caller-supplied bytes unchanged under command 11265, without interpreting them.
 */
public class RaceFindMeRequest extends MmiCommand {

    public byte firstByte, secondByte, thirdByte;

    public RaceFindMeRequest(MmiManager manager, byte firstByte, byte secondByte, byte thirdByte) {
        super(manager);
        this.commandId = 11265;
        this.respOpCode = 91;
        this.firstByte = firstByte;
        this.secondByte = secondByte;
        this.thirdByte = thirdByte;
    }

    @Override
    public final void createPacket() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so negative bytes go out
        // unchanged.
        baos.write(firstByte);
        baos.write(secondByte);
        baos.write(thirdByte);
        byte[] bytes = baos.toByteArray();
        BasePacket packet = new BasePacket((byte) 0x5A, commandId, bytes);
        commandQueue.offer(packet);
        commandMap.put(tag, packet);
    }

    @Override
    public final void onResponse(int type, byte[] cmdPacket, byte status, int index) {
        Log2.d(tag, "RACE_FIND_ME resp status: " + status);
        BasePacket packet = commandMap.get(tag);
        // Only the packet status reflects the reply. done and resultCode are not set.
        packet.setStatus(status == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }
}
