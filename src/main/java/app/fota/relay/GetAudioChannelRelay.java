/*
 * Asks the device for its audio channel with a fixed two-byte request and stores the channel the
 * response carries. Every response completes with success and result 0. Only the reply's length
 * decides whether a real channel is read.
 */
package app.fota.relay;

import fota.BaseFotaManager;
import stage.FileStats;
import app.packet.BasePacket;
import app.packet.MmiStatus;

public class GetAudioChannelRelay
        extends FileStats {
    public GetAudioChannelRelay(BaseFotaManager fotaManager) {
        super(fotaManager);
        tag = "00_GetAudioChannelRelay";

        group = 3329;
        cmd = 93;
        packetId = 2560;
        // The expected response command, 91, differs from the request cmd 93.
        respCmd = 91;
        expectsResponse = true;
    }

    @Override
    public final void execute() {
        byte[] payload = new byte[]{(byte) 0xb5, (byte) 0xf2};
        sendPacket(buildRequest(payload));
    }

    public final void setChannel(byte channel) {
        device.setChannel(channel);
    }

    @Override
    public final MmiStatus onResponse(int id, byte[] value, byte status, int type) {
        log.d(tag, "resp status: " + status);

        BasePacket result = pending.get(tag);
        // A reply of at least 13 bytes supplies the channel from index 9 and is also passed raw to
        // the device. Shorter replies set the channel to -1.
        if (value.length >= 13) {
            setChannel(value[9]);
            device.sendRaw("0xF2B5", value, !expectsResponse);
        } else {
            setChannel((byte) -1);
        }

        result.setStatus(MmiStatus.Success);
        this.result = 0;
        return result.toResult();
    }

    public final void sendPacket(BasePacket commandPacket) {
        BasePacket packet = wrap(commandPacket);
        queue.offer(packet);
        pending.put(tag, packet);
    }
}
