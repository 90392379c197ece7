package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener2.MmiManager;
import app.role.Role;

/**
 * Relay form of SetVaIndex: outer 3329/93 carries the inner 2561/91 request.
 */
public class SetVaIndexRelay extends MmiCommand {
    public byte vaIndex;

    public SetVaIndexRelay(MmiManager mmManager, byte vaIndex) {
        super(mmManager);

        opCode = 3329;
        msgType = 93;

        this.vaIndex = vaIndex;

        relayOpCode = 2561;
        relayMsgType = 91;
        relay = true;
    }

    @Override
    public final void buildRequest() {
        byte[] payload = new byte[]{
                (byte) 0xEA,        // 固定標頭 0xEA
                (byte) 0xF2,        // 固定標識 0xF2
                vaIndex             // 使用者設定的 VA Index
        };
        // The packet is built with the inner op code relayOpCode, then wrapped by toRelay; pending
        // keeps the wrapped one.
        BasePacket commandPacket = new BasePacket((byte) 90, relayOpCode, payload);
        commandPacket = toRelay(commandPacket);
        queue.offer(commandPacket);
        pending.put(name, commandPacket);
    }

    @Override
    public final void onResponse(int opCode, byte[] data, byte status, int msgId) {
        // relay is true from the constructor, so the status is reported under PARTNER. Any
        // response counts as success.
        logger.d(name, "MmiStageSetVaIndex " + (relay ? "Relay" : "") + " resp status: " + status);

        // 回報給 EventSink
        Role r = relay ? Role.PARTNER : Role.AGENT;
        eventSink.setVaIndex(r.getId(), status);
        pending.get(name).setStatus(MmiStatus.Success);
        completed = true;
        result = 0;
    }
}
