/*
 * Sends a fixed six-byte query and passes the reply body, minus its 8-byte header, to the
 * listeners.
 */
package mmi.stage2;

import util.Log2;
import lorvevel.mmi.MmiStageManager;
import util.ByteUtils;
import app.packet.BasePacket;
import app.packet.MmiStatus;

/**
 * Queries audio feature capability and hands everything after the 8-byte header to the listeners.
 */
public class GetAudioFeatureCapabilityStage extends MmiStage2 {
    public GetAudioFeatureCapabilityStage(MmiStageManager mmiStageManager) {
        super(mmiStageManager);
        this.cmdId = 3632;
        this.name = "MmiStageGetAudioFeatureCapability";
    }

    @Override
    public final void start() {
        // Registers the packet under this stage's name. onResponse reads it back by that name, so
        // start must run first.
        BasePacket cmd = new BasePacket((byte) 90, cmdId, new byte[]{0, 1, 0, 0, 0, 0});
        queue.offer(cmd);
        packets.put(name, cmd);
    }

    @Override
    public final void onResponse(int respType, byte[] resp, byte status, int raceType) {
        BasePacket commandPacket;
        Log2.d(name, "resp packet: " + ByteUtils.toHexString(resp));
        commandPacket = packets.get(name);
        // At least 14 bytes are required, so the listeners always receive at least 6 bytes.
        // Example: a 20-byte reply yields a 12-byte payload that starts at offset 8.
        if (respType == cmdId && resp.length >= 14) {
            commandPacket.setStatus(MmiStatus.Success);
            this.success = true;
            resultCode = 0;
            byte[] payload = new byte[resp.length - 8];
            System.arraycopy(resp, 8, payload, 0, resp.length - 8);
            listenerMgr.notifyRawData(payload);
        } else {
            this.success = false;
            resultCode = -1;
            commandPacket.setStatus(MmiStatus.NotSend);
        }
    }
}
