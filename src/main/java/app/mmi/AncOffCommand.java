/*
 * Sends an ANC-off MMI request and reports the device's answer to the listener manager.
 * sendRequest queues a packet and records it in pending under stageName. onResponse fetches that
 * same entry to set its status, so it must run after sendRequest.
 */
package app.mmi;

import app.listener.MmiManager;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class AncOffCommand extends MmiStage {
    public byte extParam;

    public AncOffCommand(MmiManager manager, byte extParam) {
        super(manager);
        this.extParam = extParam;
        cmdId = 3590;
        respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x00);
        bos.write(0x0b);
        // A value of -1 means no extra parameter, and the value is then just 0x00, 0x0b; any other
        // extParam adds a third byte.
        if (extParam != -1) {
            bos.write(extParam);
        }
        byte[] value = bos.toByteArray();
        BasePacket packet = new BasePacket((byte) 90, cmdId, value);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int cmdId, byte[] payload, byte type, int status) {
        byte subCommandId = payload[7];
        BasePacket current = pending.get(stageName);
        // Byte 7 of the response must echo sub-command 0x0b (11), so the payload needs at least
        // eight bytes; otherwise the stage is marked not done with result -1.
        if (subCommandId != 11) {
            done = false;
            result = -1;
            current.setStatus(MmiStatus.NotSend);
            return;
        }
        logger.d(stageName, "MmiStageAncOff resp status: " + type);
        listenerManager.notifyAncTurnOff(type);
        current.setStatus(type == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }
}
