/*
 * Sends a three-byte find-me request and sets the pending packet's status from the response type
 * alone. No listener is notified, and done and result are left unchanged.
 */
package app.mmi;

import app.listener.MmiManager;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class FindMeCommand extends MmiStage {
    public byte first;
    public byte second;
    public byte third;

    public FindMeCommand(MmiManager manager, byte code, byte side, byte loud) {
        super(manager);
        cmdId = 11265; //RACE_FIND_ME 0x2c01
        respId = 0x5b;
        first = code;
        second = side;
        third = loud;
    }

    @Override
    public final void sendRequest() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // The bytes go out in the order code, side, loud, as passed to the constructor.
        bos.write(first);
        bos.write(second);
        bos.write(third);
        byte[] value = bos.toByteArray();

        BasePacket packet = new BasePacket((byte) 90, cmdId, value);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int cmdId, byte[] payload, byte type, int status) {
        logger.d(stageName, "RACE_FIND_ME resp status: " + type);
        BasePacket current = pending.get(stageName);
        // Type 0 gives Success; any other type gives NotSend.
        current.setStatus(type == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }
}
