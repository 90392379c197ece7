package app.cmd.mmi;

import app.listener2.MmiManager;
import app.role.Role;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class ReloadNvRelayRequest extends MmiCommand {

    public short stageParam;

    /**
     * Outer command 3329 carries inner command 2569, the same id ReloadNvRequest sends directly.
     */
    public ReloadNvRelayRequest(MmiManager manager, short stageParam) {
        super(manager);
        this.tag = "MmiStageReloadNvRelay";
        this.stageParam = stageParam;
        this.commandId = 3329;
        this.respOpCode = 93;
        this.relayCommandId = 2569;
        this.groupId = 91;
        this.isRelay = true;
    }

    @Override
    public final void createPacket() {
        byte[] paramBytes = ByteUtils.shortToBytes(stageParam);
        // The inner packet uses relayCommandId. Only the result of wrapRelay is queued and stored
        // under tag.
        BasePacket packet = new BasePacket((byte) 0x5A, relayCommandId, paramBytes);
        BasePacket relayPacket = wrapRelay(packet);
        commandQueue.offer(relayPacket);
        commandMap.put(tag, relayPacket);
    }

    @Override
    public final void onResponse(int type, byte[] payload, byte status, int index) {
        Log2.d(tag, "MmiStageReloadNv " + (isRelay ? "Relay" : "") + " resp status: " + status);
        BasePacket packet = commandMap.get(tag);
        // isRelay is always true here, so listeners are always told the PARTNER role.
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
