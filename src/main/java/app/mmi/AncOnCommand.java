/*
 * Sends an ANC-on MMI request built from the anc, main and ext bytes. On a matching response it
 * tells the listener manager the outcome and marks the pending packet Success when type is 0.
 */
package app.mmi;

import app.listener.MmiManager;
import java.io.ByteArrayOutputStream;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class AncOnCommand extends MmiStage {
    public byte anc;
    public byte main;
    public byte ext;
    /**
     * mainV and extV start true; clearing them before sendRequest leaves main or ext out of the
     * request.
     */
    public boolean mainV = true;
    public boolean extV = true;

    public AncOnCommand(MmiManager manager, byte anc, byte main, byte ext) {
        super(manager);
        this.anc = anc;
        this.main = main;
        this.ext = ext;
        cmdId = 3590;
        respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x00);
        bos.write(0x0a);
        bos.write(anc);
        if (mainV) {
            bos.write(main);
        }
        if (extV) {
            // An ext of -1 is also skipped; for anc 1, main 3 and ext -1 the value is 0x00, 0x0a,
            // 1, 3.
            if (ext != -1) {
                bos.write(ext);
            }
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
        // Byte 7 must echo sub-command 0x0a (10); otherwise the stage ends not done with result -1
        // and status NotSend.
        if (subCommandId != 10) {
            done = false;
            result = -1;
            current.setStatus(MmiStatus.NotSend);
            return;
        }
        logger.d(stageName, "MmiStageAncOn resp status: " + type);
        // anc is a signed byte, so values of 5 and up report through notifyAncState, and anything
        // lower, negatives included, reports through notifyAncTurnOn.
        if (anc >= 5) {
            listenerManager.notifyAncState(type);
        } else {
            listenerManager.notifyAncTurnOn(type);
        }
        current.setStatus(type == 0 ? MmiStatus.Success : MmiStatus.NotSend);
    }
}
