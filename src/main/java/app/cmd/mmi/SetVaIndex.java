package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener2.MmiManager;
import app.role.Role;

/**
 * Sends the VA index after the fixed bytes 0xEA 0xF2 and reports the device status per role.
 */
public class SetVaIndex extends MmiCommand {
    public byte vaIndex;

    public SetVaIndex(MmiManager mmManager, byte vaIndex) {
        super(mmManager);
        this.vaIndex = vaIndex;
        opCode = 2561;
        msgType = 91;
    }

    @Override
    public final void buildRequest() {
        byte[] payload = new byte[]{
                (byte) 0xEA,   // 固定標頭 0xEA
                (byte) 0xF2,   // 固定標識 0xF2
                vaIndex        // 使用者設定的 VA Index
        };
        BasePacket commandPacket = new BasePacket((byte) 90, opCode, payload);
        queue.offer(commandPacket);
        pending.put(name, commandPacket);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int msgId) {
        // There is no op code or status check. Any response marks the packet Success and the
        // command completed, and the status only reaches the event sink.
        logger.d(name, "MmiStageSetVaIndex " + (relay ? "Relay" : "") + " resp status: " + status);

        // 回報給 EventSink
        Role r = relay ? Role.PARTNER : Role.AGENT;
        eventSink.setVaIndex(r.getId(), status);
        pending.get(name).setStatus(MmiStatus.Success);
        completed = true;
        result = 0;
    }
}
