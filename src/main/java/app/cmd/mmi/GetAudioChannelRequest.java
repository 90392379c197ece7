/*
 * Sends command 2560 with the two-byte parameter B5 F2, built through buildPacket. The reply's
 * byte 9 becomes a boolean that is handed to manager.applyAgentChannel. Any reply then marks the
 * packet Success with result 0, and the packet is kept in pending under stageName in between.
 */
package app.cmd.mmi;

import app.listener.MmiManager;
import app.mmi.MmiStage;
import util.Log2;
import app.role.Role;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class GetAudioChannelRequest extends MmiStage {

    public byte audioChannel;
    public boolean channelFlag;

    public GetAudioChannelRequest(MmiManager manager) {
        super(manager);
        audioChannel = Role.AGENT.getId();
        this.stageName = "00_GetAudioChannel";
        audioChannel = Role.AGENT.getId();
        this.cmdId = 2560;
        this.respId = 91;
    }

    @Override
    public final void sendRequest() {
        byte[] paramBytes = new byte[2];
        paramBytes[0] = (byte) 0xB5;
        paramBytes[1] = (byte) 0xF2;
        BasePacket packet = buildPacket(paramBytes);
        queue.offer(packet);
        pending.put(stageName, packet);
    }

    @Override
    public final void onResponse(int type, byte[] payload, byte status, int index) {
        logger.d(stageName, "resp status: " + status);
        BasePacket packet = pending.get(stageName);
        byte currentChannel;
        // A reply shorter than 13 bytes skips the channel update entirely but is still treated as
        // a success below.
        if (payload.length >= 13) {
            currentChannel = payload[9];
            // Only the value 0x02 sets channelFlag; any other byte, including 0x00 or 0x01, clears
            // it.
            if (currentChannel == 0x02) {
                channelFlag = true;
            } else {
                channelFlag = false;
            }
            manager.applyAgentChannel(channelFlag);
        }
        packet.setStatus(MmiStatus.Success);
        result = 0;
    }
}
