package app.cmd.mmi;

import app.listener2.MmiManager;
import app.role.Role;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 * Requests an NV reload with a 16-bit stage parameter under command 2569.
 */
public class ReloadNvRequest extends MmiCommand {
    public short stageParam;

    public ReloadNvRequest(MmiManager manager, short stageParam) {
        super(manager);
        this.tag = "MmiStageReloadNv";
        this.stageParam = stageParam;
        this.commandId = 2569;
        this.respOpCode = 91;
    }

    @Override
    public final void createPacket() {
        byte[] paramBytes = ByteUtils.shortToBytes(stageParam);
        BasePacket packet = new BasePacket((byte) 0x5A, commandId, paramBytes);
        commandQueue.offer(packet);
        commandMap.put(tag, packet);
    }

    @Override
    public final void onResponse(int type, byte[] payload, byte status, int index) {
        Log2.d(tag, "MmiStageReloadNv " + (isRelay ? "Relay" : "") + " resp status: " + status);
        BasePacket packet = commandMap.get(tag);
        // Listeners get the raw status before it is checked, so failures are reported too. The
        // role is AGENT unless isRelay is set.
        listenerManager.notifyFlagUpdated((isRelay ? Role.PARTNER : Role.AGENT).getId(), status);
        if (status == 0) {
            packet.setStatus(MmiStatus.Success);
            done = true;
            resultCode = 0;
        } else {
            packet.setStatus(MmiStatus.NotSend);
        }
    }
}
